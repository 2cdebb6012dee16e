/*
 * Pushes the server's SSL certificate, private key and certificate chain to the product tagged
 * OpManager through its IMPORT_SSL_BY_CERT_KEY REST API. The file paths come from
 * SSLCertificateUtil. The chain comes from the intermediate certificate file, which
 * CertificateUtils splits into a list of files. If there is no usable intermediate file, the root
 * CA file is used instead. The chosen files go out as a multipart form, and a JSON reply with
 * isCertImported true clears the CERT_SYNC_REQUIRED parameter. The split files are deleted in a
 * finally block after the call.
 */
package com.me.rmm.util;

import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedHashMap;

import org.json.JSONObject;

public class CertificateUtil
{

    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Delegates with restartImmediately false, so the import asks for no restart on success.
     */
    public static void distributeCertificate()
    {
        distributeCertificate(Boolean.FALSE);
    }

    /**
     * Nothing is thrown to the caller: every failure is logged at SEVERE. A failed or unconfirmed
     * import leaves CERT_SYNC_REQUIRED unchanged.
     */
    public static void distributeCertificate(Boolean restartImmediately)
    {
        // Holds only the files produced by splitting the intermediate file. The root CA branch
        // clears it, so the root CA file itself is never among the deleted files.
        List<Path> tempFilesListToDeleteFinally = new ArrayList<>();

        logger.log(Level.INFO, "Changing OpManager certificate");
        logger.log(Level.INFO, "{0} ::: {1}", new Object[] { "RESTART_IMMEDIATELY", restartImmediately });
        try
        {

            SSLCertificateUtil sslCertificateUtil = SSLCertificateUtil.getInstance();

            List<File> intermediatecrts = new ArrayList<File>();
            List<File> crtFileList = new ArrayList<File>();
            List<File> keyFileList = new ArrayList<File>();

            // Turned off when reading the chain throws, which skips the import entirely.
            boolean callOpmSSLApi = true;

            List<Path> uploadedIntermediateCertificatesPath = new ArrayList<>();

            String crtFile = sslCertificateUtil.getServerCertificateFilePath();
            String keyFile = sslCertificateUtil.getServerPrivateKeyFilePath();
            String intermediateCrt = sslCertificateUtil.getIntermediateCertificateFilePath();
            String rootCACrt = sslCertificateUtil.getServerCACertificateFilePath();

            logger.log(Level.INFO, "RMM Certificate sync - crtFile :: {0} | keyFile :: {1} | intermediateFile :: {2} | rootCACrt :: {3} ", new Object[] { crtFile, keyFile, intermediateCrt, rootCACrt });

            try
            {
                File intermediateCrtFile = null;
                File rootCACrtFile = null;

                if (intermediateCrt != null)
                {
                    intermediateCrtFile = new File(intermediateCrt);
                }
                if (rootCACrt != null)
                {
                    rootCACrtFile = new File(rootCACrt);
                }
                // The intermediate file wins over the root CA: when its path is non-empty and the
                // file exists, the root CA is ignored. The split result replaces the single path,
                // e.g. one input path becomes N paths, and all N are recorded for deletion.
                if (intermediateCrt != null && !intermediateCrt.isEmpty() && intermediateCrtFile != null && intermediateCrtFile.exists())
                {
                    uploadedIntermediateCertificatesPath.add(intermediateCrtFile.toPath());
                    uploadedIntermediateCertificatesPath = CertificateUtils.splitMultipleCertificatesInEachFileToCertificateFileList(uploadedIntermediateCertificatesPath);
                    tempFilesListToDeleteFinally.clear();
                    tempFilesListToDeleteFinally.addAll(uploadedIntermediateCertificatesPath);
                }
                else if (rootCACrt != null && rootCACrtFile.exists())
                {
                    // The root CA file is used unsplit as the only chain entry. rootCACrtFile is
                    // non-null here because rootCACrt is non-null.
                    uploadedIntermediateCertificatesPath.add(rootCACrtFile.toPath());
                    tempFilesListToDeleteFinally.clear();
                }
                // Converts each chain path to a File for the multipart map. With an empty list,
                // intermediatecrts stays empty and no chain is sent.
                if (uploadedIntermediateCertificatesPath.size() >= 1)
                {
                    for (int i = 0; i < uploadedIntermediateCertificatesPath.size(); i++)
                    {
                        intermediatecrts.add(uploadedIntermediateCertificatesPath.get(i).toFile());
                    }
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Error in getting DC certificate info", e);
                callOpmSSLApi = false;
            }

            // The import runs only when the chain step did not throw and at least one of the
            // certificate or key paths is set.
            if (callOpmSSLApi && (crtFile != null || keyFile != null))
            {

                // The target product is looked up by its tag name, and the API id is then looked
                // up under that product by the name IMPORT_SSL_BY_CERT_KEY.
                Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
                RestAPI api = new RestAPI();

                crtFileList.add(new File(crtFile));
                keyFileList.add(new File(keyFile));

                try
                {
                    Long apiId = RestAPIUtil.getAPIId(productId, "IMPORT_SSL_BY_CERT_KEY");

                    Properties headerProps = new Properties();
                    Properties properties = new Properties();
                    // confirmImport is always true, while restartOnSuccess carries the caller's
                    // flag unchanged.
                    properties.put("confirmImport", true);
                    properties.put("restartOnSuccess", restartImmediately);
                    Map<String, List<File>> map = new MultivaluedHashMap<>();
                    map.put("serverCert", crtFileList);
                    map.put("certKeyFile", keyFileList);
                    // When chain files exist, they are sent and intermediateFetchAuto is false.
                    // With none, only the certificate and key are sent and intermediateFetchAuto
                    // is true.
                    if (intermediatecrts != null && !intermediatecrts.isEmpty())
                    {
                        map.put("intermediateCertificates", intermediatecrts);
                        properties.put("intermediateFetchAuto", false);
                    }
                    else
                    {
                        properties.put("intermediateFetchAuto", true);
                    }
                    // The same boundary string goes into the Content-Type header and to execute.
                    // The two must match for the form parts to be separated.
                    String boundary = "importsslbound";

                    headerProps.put("Content-Type", "multipart/form-data; boundary=" + boundary);

                    Object response = api.execute(productId, apiId, properties, headerProps, map, boundary, Boolean.FALSE);
                    logger.log(Level.INFO, "Import SSL Settings API response from OPM :{0}", response.toString());
                    if (response instanceof JSONObject)
                    {
                        JSONObject responseJSON = (JSONObject) response;
                        // getBoolean throws if isCertImported is absent or not a boolean; the
                        // catch below logs it and the sync flag stays set. A response that is not
                        // a JSONObject is only logged.
                        Boolean isSuccess = responseJSON.getBoolean("isCertImported");
                        if (isSuccess)
                        {
                            // Only a confirmed import clears CERT_SYNC_REQUIRED.
                            RMMFwUtil.saveOrUpdateRmmParam(RMMConstants.CERT_SYNC_REQUIRED, Boolean.FALSE);
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Error in saving certificate to OpManager", e);
                }
                finally
                {
                    try
                    {
                        // Deletion runs only when more than one path was recorded; with one or
                        // none, nothing is deleted. An exception on one file stops the loop, and
                        // the remaining files are left in place.
                        if (tempFilesListToDeleteFinally.size() > 1)
                        {
                            logger.log(Level.SEVERE, "deleting the temp intermediate files");
                            for (Path filePath : tempFilesListToDeleteFinally)
                            {
                                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath.toString());
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "Error in deleting the temp intermediate files", e);
                    }
                }

            }
        }
        catch (Exception e)
        {
            // Catches failures outside the inner blocks, such as the SSLCertificateUtil lookup,
            // the product id lookup or building the File objects.
            logger.log(Level.SEVERE, "Error in getting DC certificate info", e);
        }
    }

}
