/*
 * Downloads GEO files: platform SOFT archives and per-sample CEL files over a shared FTP client,
 * and a series' sample ids over HTTP. Accessions map to server folders by replacing the last three
 * digits with "nnn", so "GSM123456" lands under "GSM123nnn". The FTP methods are static
 * synchronized, as is init, so they share one client and run one call at a time. getGSMIdsForGSE
 * opens its own HTTP stream and takes no lock.
 */
package org.tornenex.genee.cmap.geo;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GEODownloadUtil {

    /**
     * Shared FTP session, created by init and reused. It stays null while connecting fails.
     */
    private static FTPClient ftp;

    /**
     * The settings that point the downloads at other servers, such as ones on this machine.
     */
    public static final String FTP_HOST_PROPERTY = "genee.geo.ftp.host";

    public static final String FTP_PORT_PROPERTY = "genee.geo.ftp.port";

    public static final String URL_PROPERTY = "genee.geo.url";

    /**
     * @param gpl  - platform id. E.g. "GPL570"
     * @param dest - the gzip file to download the expression file to. Probably best to choose a *_family.soft.gz file name.
     */
    public static synchronized boolean downloadGpl(String gpl, File dest) throws IOException {
        // Download the platform family SOFT file
        init();
        // A failed chdir is only printed, and the get is still tried in whatever directory is
        // current. The method returns true when the transfer finished and false when it threw.
        String dir = getGplFtpDir(gpl);
        try {
            ftp.chdir(dir);
        } catch (Exception x) {
            x.printStackTrace();
        }
        try {
            ftp.get(dest.getCanonicalPath(), gpl + "_family.soft.gz");
            return true;
        } catch (Exception x) {     // Catch and continue intentionally
            x.printStackTrace();
        }
        return false;
    }

    public synchronized static boolean downloadGSMCelFile(String gsm, File destGzCelFile) throws Exception {
        init();
        // The listing is also upper-cased below, so the prefix and suffix tests ignore case.
        gsm = gsm.toUpperCase();
        String dir = getSampleFtpDir(gsm);
        try {
            ftp.chdir(dir);
            String[] files = ftp.dir();
            if(files != null) {
                for( String f : files) {
                    String name = f.toUpperCase();
                    // Fetches only the first listed match into destGzCelFile. Any FTP error gives
                    // false rather than an exception.
                    if(name.startsWith(gsm) && name.endsWith(".CEL.GZ")) {
                        ftp.get(destGzCelFile.getCanonicalPath(), f);
                        return true;
                    }
                }
            }
            return false;
        }
        catch(Exception x) {
            return false;
        }
    }


    public static List<String> getGSMIdsForGSE(String gse) throws IOException {

        String url = getSoftFileUrl(gse);
        InputStream is = null;
        try {
            is = new URL(url).openStream();
            List<String> ids = new ArrayList<>();
            // Uses a 1 MiB buffer. Each value is the text after the first '=' on a
            // "!Series_sample_id" line, trimmed, so "!Series_sample_id = GSM1" yields "GSM1". A
            // line without '=' makes indexOf return -1, and the whole trimmed line is kept.
            BufferedReader br = new BufferedReader(new InputStreamReader(is), 1048576);
            String s = null;
            while ((s = br.readLine()) != null) {
                if (s.startsWith("!Series_sample_id")) {
                    String attributeValue = s.substring(s.indexOf("=") + 1).trim();
                    ids.add(attributeValue);
                }
            }

            return ids;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static String getSoftFileUrl(String id) {
        // The URL property can replace the base address. The accession is upper-cased, and the
        // query asks for the full record as text, which getGSMIdsForGSE scans.
        return System.getProperty(URL_PROPERTY, "http://www.ncbi.nlm.nih.gov/geo/query/acc.cgi") + "?acc=" + id.toUpperCase() + "&targ=self&form=text&view=full";
    }



    private static String getCelFileURLBase(String gsm) {

        String celFileUrl = "ftp://ftp.ncbi.nih.gov" + getSampleFtpDir(gsm) + "/" + gsm;
        return celFileUrl;
    }

    private static String getGplFtpDir(String gpl) {
        // Takes the digits after a three-letter prefix. "GPL570" has three digits or fewer and
        // maps to "GPLnnn", while "GPL13534" keeps "13" and gives
        // "/geo/platforms/GPL13nnn/GPL13534/soft".
        String num = gpl.substring(3);
        String nnn = "GPL" + (num.length() <= 3 ? "" : num.substring(0, num.length() - 3)) + "nnn";
        return "/geo/platforms/" + nnn + "/" + gpl + "/soft";


    }

    private static String getSampleFtpDir(String gsm) {
        // Same scheme for samples: "GSM123456" gives
        // "/pub/geo/DATA/supplementary/samples/GSM123nnn/GSM123456".
        String num = gsm.substring(3);
        String nnn = "GSM" + (num.length() <= 3 ? "" : num.substring(0, num.length() - 3)) + "nnn";
        return "/pub/geo/DATA/supplementary/samples/" + nnn + "/" + gsm;
    }

    /**
     * Lazily opens the shared client with a 2000 timeout, an anonymous login and binary transfers.
     * Host and port come from the system properties, with port 21 as the default. A reconnect
     * re-reads only the host. Failures are printed, which leaves callers a null or disconnected
     * client.
     */
    private static synchronized void init() {
        if (ftp == null) {
            try {
                FTPClient _ftp = new FTPClient();
                _ftp.setTimeout(2000);
                _ftp.setRemoteHost(System.getProperty(FTP_HOST_PROPERTY, "ftp.ncbi.nih.gov"));
                _ftp.setRemotePort(Integer.getInteger(FTP_PORT_PROPERTY, 21));
                _ftp.connect();
                _ftp.login("anonymous", "anonymous");
                _ftp.setType(FTPTransferType.BINARY);
                ftp = _ftp;
            } catch (Exception x) {
                x.printStackTrace();
            }
        } else if (!ftp.connected()) {
            try {
                ftp.setRemoteHost(System.getProperty(FTP_HOST_PROPERTY, "ftp.ncbi.nih.gov"));
                ftp.connect();
                ftp.login("anonymous", "anonymous");
                ftp.setType(FTPTransferType.BINARY);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }


}
