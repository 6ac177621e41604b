package br.brasanix.cnptia.cbi.sdl.externals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Downloads and stores HSSP files from ftp://ftp.cmbi.ru.nl/pub/molbio/data/hssp.
 */
public class HSSPDownloader {

	/**
	 * Public and mutable; every URL is built from its current value at call time.
	 */
	public static String HSSP_FTP_URL = "ftp://ftp.cmbi.ru.nl/pub/molbio/data/hssp";

	private String hsspDir;
	private Proxy proxy;

	public HSSPDownloader(String hsspDir, Proxy proxy) {
		this.hsspDir = hsspDir;

		// A null proxy means the settings are taken from the http.proxyHost and http.proxyPort
		// system properties.
		if (proxy == null) {
			establishProxy();
		} else {
			this.proxy = proxy;
		}
	}

	public HSSPDownloader(String hsspDir) {
		this(hsspDir, null);
	}

	/**
	 * Downloads an HSSP file and saves it to the directory specified.
	 * @param pdbCode the 4-letter PDB code
	 * @return the File that was downloaded
	 * @throws IOException
	 */
	public File download(String pdbCode) throws IOException {
		URL hsspURL;
		ReadableByteChannel rbc = null;
		/*
		 * Open URL connection
		 */
		try {
			// The remote and the local names use the lowercased code, as HSSPCalculator does. The
			// download is bzip2-compressed and decompressed while streaming, so the stored file is
			// plain text.
			hsspURL = new URL(HSSP_FTP_URL + "/" + pdbCode.toLowerCase() + ".hssp.bz2");
			BZip2CompressorInputStream bzIn;

			try {
				bzIn = new BZip2CompressorInputStream(hsspURL.openConnection(proxy).getInputStream());
				rbc = Channels.newChannel(bzIn);
				
			} catch (IOException e) {
				throw new IOException(pdbCode, e);
			}
		} catch (MalformedURLException e) {
			MalformedURLException e1 = new MalformedURLException("Can't download HSSP for " + pdbCode);
			e1.initCause(e);
			throw e1;
		}

		FileOutputStream fos = null;
		File hsspFile = new File(hsspDir + File.separator + pdbCode.toLowerCase() + ".hssp");
		try {
			/*
			 * Open file
			 */
			try {
				// Downloading over an existing file replaces it.
				fos = new FileOutputStream(hsspFile);

			} catch (FileNotFoundException e1) {

				throw e1;
			}
			/*
			 * Read/Write to file
			 */
			try {
				ByteBuffer buf = ByteBuffer.allocate(1024);
				int bytesRead = rbc.read(buf);
				
				while (bytesRead != -1) {
					// flip exposes the bytes just read for writing; clear resets the buffer for
					// the next read.
					buf.flip();
					fos.getChannel().write(buf);
					buf.clear();
					bytesRead = rbc.read(buf);
				}
			} catch (IOException e) {
				
				try {
					fos.close();
				} catch (IOException e2) {
					/*
					 * Failures on close are ignored
					 */
				}
				hsspFile.delete();
				throw new IOException("Error writing HSSP file: " + hsspFile.getAbsolutePath(), e);
			}
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (rbc != null)
					rbc.close();
			} catch (IOException e) {
				/*
				 * Failures on close are ignored
				 */
			}
		}
		return hsspFile;
	}

	public boolean isOutOfDate(String pdbCode) throws IOException {
		URL hsspURL;
		/*
		 * Open URL connection
		 */
		try {
			hsspURL = new URL(HSSP_FTP_URL + "/" + pdbCode.toLowerCase() + ".hssp.bz2");
		} catch (MalformedURLException e) {
			MalformedURLException e1 = new MalformedURLException("Can't download HSSP for " + pdbCode);
			e1.initCause(e);
			throw e1;
		}
		long lastModified = hsspURL.openConnection(proxy).getLastModified();
		// A last-modified value of 0 means the server gave no date, which is treated as out of
		// date.
		if (lastModified == 0) {
			return true;
		}
		/*
		 * Open file
		 */
		File hsspFile = new File(hsspDir + File.separator + pdbCode.toLowerCase() + ".hssp");
		// A missing local file reports 0, so any dated remote file counts as newer.
		long hsspFileModDate = hsspFile.lastModified();
		return lastModified > hsspFileModDate;
	}

	/*
	 * If there is a proxy, it will be properly set in the connection call
	 */
	private void establishProxy() {
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		if (proxyHost != null && proxyHost.length() > 0) {
			// Port 80 when no port is set; a non-numeric port throws NumberFormatException.
			int portNum = 80;
			if (proxyPort != null && proxyPort.length() > 0)
				portNum = Integer.parseInt(proxyPort);
			InetSocketAddress sa = new InetSocketAddress(proxyHost, portNum);
			setProxy(new Proxy(Proxy.Type.HTTP, sa));
		} else {
			setProxy(Proxy.NO_PROXY);
		}
	}

	private void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
}
