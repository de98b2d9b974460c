/*
 * Detects whether the JVM runs on a cloud VM by probing instance metadata services in a fixed
 * order: Google Cloud (only when enabled by a system property), then Azure, then AWS. The AWS
 * check is the strictest. It fetches the instance identity document and its signature, verifies
 * them against either of two bundled X.509 certificates, and then requires a non-blank instance
 * type. All endpoint URLs are static fields built once from system properties when the class
 * loads. Each AWS request obtains its own IMDSv2 token first.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.runtime.JSONUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;

public final class CloudInstanceDetector {

    private static final String privateIpKey = "privateIp";
    /**
     * Every AWS endpoint and the Azure URL below are concatenated from this base during class
     * initialisation, so overriding the property only takes effect if it is set before the class
     * loads.
     */
    private static String awsMetadataBaseUrl = System.getProperty("coldfusion.metadata.url", "http://169.254.169.254");
    // EC2 instance type
    private static final String INSTANCE_TYPE_URL      = awsMetadataBaseUrl + "/latest/meta-data/instance-type";
    private static final String LOCAL_IPV4_URL         = awsMetadataBaseUrl + "/latest/meta-data/local-ipv4";

    // IMDSv2 token endpoint
    private static final String TOKEN_URL              = awsMetadataBaseUrl + "/latest/api/token";
    private static final String IDENTITY_DOCUMENT_URL  = awsMetadataBaseUrl + "/latest/dynamic/instance-identity/document";
    private static final String IDENTITY_SIGNATURE_URL = awsMetadataBaseUrl + "/latest/dynamic/instance-identity/signature";
    private static final String IID_PUBLIC_KEY_PATH = "coldfusion/license/iid-public.pem";
    // GovCloud IID public key
    private static final String IID_PUBLIC_KEY_GOV_PATH = "coldfusion/license/iid-public-gov.pem";


    // Specify the required headers
    private static final String TOKEN_HEADER           = "X-aws-ec2-metadata-token";
    private static final String TOKEN_TTL_HEADER       = "X-aws-ec2-metadata-token-ttl-seconds";
    
    /**
     * Azure's endpoint shares the AWS base host, so the one property redirects both probes.
     */
    private static String azureMetadataUrl = awsMetadataBaseUrl + "/metadata/instance";
    
    /**
     * Boolean.parseBoolean is true only for "true" in any case; any other value leaves the Google
     * Cloud probe skipped.
     */
    private static String gcpEnabled = System.getProperty("coldfusion.gcp.compute", "false");
    private static final String GCP_METADATA_URL = System.getProperty("coldfusion.gcp.metadata.url", "http://metadata.google.internal");
    // ── Public API ────────────────────────────────────────────────────────────
    public static boolean isCloudInstance() {
        String gcpResponse = "";
        boolean isAzure = false;
        // Any non-empty first line from Google Cloud counts as detection. A failed request yields
        // "", which falls through to the Azure probe.
        if (Boolean.parseBoolean(gcpEnabled) ) {
   
            gcpResponse = fetchGcpMetadata(GCP_METADATA_URL);

            if (gcpResponse != null && gcpResponse.length() > 0) {
                
                return true;
            } 
        } 
        // Sent as the api-version query parameter that Azure's metadata endpoint expects.
        String apiVersion = "2020-06-01";
        String response = "";

        // Query Azure metadata
        response = queryMetadata(azureMetadataUrl, apiVersion);
        
        // A non-empty response means the Azure metadata service answered
        isAzure = response != null && response.length() > 0;
        if (isAzure) {
            return true;
        }else {
            // Any exception on the AWS path (network, certificate, signature or JSON) is logged at
            // info level, and the method then returns false at the end.
            try {
                
                byte[]    document           = fetchIdentityDocument();

                PublicKey publicKey          = loadPublicKey(IID_PUBLIC_KEY_PATH);

                PublicKey govCloudPublicKey  = loadPublicKey(IID_PUBLIC_KEY_GOV_PATH);


                byte[]    identitySignature  = fetchIdentitySignature();
                // The document is accepted if either the standard or the GovCloud key verifies it.
                // For example, a GovCloud document fails the first key and passes the second, so
                // both keys are loaded before checking.
                if (verifySignature(document, identitySignature, publicKey) || verifySignature(document, identitySignature, govCloudPublicKey)) {
                    

                    String privateIp = fetchMetadataLine(LOCAL_IPV4_URL);
                    if(privateIp == null || "".equals(privateIp)){

                    } else {
                        Map<String, Object> jsonObject = (Map<String, Object>) JSONUtils.deserializeJSON(new String(document), false);
                        String pIp = (String)jsonObject.get(privateIpKey);
                        if(privateIp.equalsIgnoreCase(pIp)){
                            InetAddress inetAddress = InetAddress.getLocalHost();
                            InetAddress[] addr = InetAddress.getAllByName(inetAddress.getCanonicalHostName());
                            for (int i = 0; i < addr.length; i++) {
                                if(privateIp.equalsIgnoreCase(addr[i].getHostAddress())){
                                
                                }else{
                                
                                }
                            }
                            
                        }

                    }

                    
                    // The final answer depends only on this lookup: a verified document with a
                    // blank or missing instance type still returns false.
                    String instanceType = fetchMetadataLine(INSTANCE_TYPE_URL);
                    if(instanceType != null && instanceType.trim().length() > 0) {
                        
                        return true;
                    } else {
                        
                    }
                    return false;
                }
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.info(ex.getMessage());
            }
    
           

           return false;
        }
       
    }

 
    /**
     * Fetches a fresh token for each call and returns only the first line of the response, or null
     * when the body is empty. IOExceptions propagate to isCloudInstance's catch.
     */
    private static String fetchMetadataLine(String url) throws java.io.IOException {
        String token = fetchImdsToken();
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("GET");
        c.setRequestProperty(TOKEN_HEADER, token);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            return br.readLine();
        }
    }

    /**
     * Requests an IMDSv2 session token with PUT and returns the whole response body as the token
     * string. Output is enabled on the connection for the PUT.
     */
    private static String fetchImdsToken() throws java.io.IOException {
        URL u = new URL(TOKEN_URL);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty(TOKEN_TTL_HEADER, "21600");  // 6 hours
        c.setDoOutput(true);
        try (java.io.InputStream is = c.getInputStream()) {
            return new String(is.readAllBytes());
        }
    }

    /**
     * Loads a classpath resource through the context class loader into a buffer sized by the
     * reported content length. A missing resource makes getResource return null, so a
     * NullPointerException reaches the caller's catch.
     */
    private static byte[] readResourceBytes(String path) throws IOException {
        InputStream is = null;
        byte[] data = null;
        try {
            URL url = Thread.currentThread().getContextClassLoader().getResource(path);
            data = new byte[url.openConnection().getContentLength()];
            is = url.openStream();
            is.read(data);
            is.close();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return data;
    }

    /**
     * Parses the bundled certificate and returns its public key. Malformed certificate data throws
     * CertificateException.
     */
    private static PublicKey loadPublicKey(String path)
            throws IOException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(readResourceBytes(path))
            );
        return cert.getPublicKey();
    }
    
    /**
     * Returns the raw document bytes unchanged, because the signature is checked over exactly
     * these bytes. Converting them to a string first could alter them.
     */
    private static byte[] fetchIdentityDocument() throws IOException {
        InputStream is = null;
        try {
            // 1. Get IMDSv2 token
            String token = fetchImdsToken();
            
            // 2. Use token to fetch identity document
            URL url = new URL(IDENTITY_DOCUMENT_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty(TOKEN_HEADER, token);
            
            is = conn.getInputStream();
            return is.readAllBytes();
        } finally {
            if (is != null) is.close();
        }
    }

    /**
     * The response body is Base64 text, and it is returned as bytes. Decoding happens in
     * verifySignature.
     */
    private static byte[] fetchIdentitySignature() throws IOException {
        InputStream is = null;
        try {
            String token = fetchImdsToken();
            
            URL url = new URL(IDENTITY_SIGNATURE_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty(TOKEN_HEADER, token);
            
            is = conn.getInputStream();
            return is.readAllBytes();
        } finally {
            if (is != null) is.close();
        }
    }

    @SneakyThrows
    private static boolean verifySignature(byte[] document, byte[] signatureBase64, PublicKey publicKey) {
        // The fetched signature is Base64 text, so it is decoded to raw RSA signature bytes before
        // verification.
        byte[] rawSignature = Base64.decodeBase64(signatureBase64);

        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(publicKey);
        sig.update(document);
        return sig.verify(rawSignature);
    }
    
        /**
     * Fetches Azure instance metadata
     * @returns String - JSON string containing metadata values
     */
    private static String fetchAzureInstanceMetadata() {
        String apiVersion = "2020-06-01";
        // Builds the same URL as azureMetadataUrl and queries it with the same API version.
        String baseUrl = awsMetadataBaseUrl + "/metadata/instance";
        return queryMetadata(baseUrl, apiVersion);
    }
    
        /**
     * Generic method to query Azure metadata
     */
    private static String queryMetadata(String url, String apiVersion) {
        // Passing "" as the extra parameters means no "&" segment is appended.
        return queryMetadataWithParams(url, apiVersion, "");
    }
    
        /**
     * Generic method to query Azure metadata with additional parameters
     */
    private static String queryMetadataWithParams(String url, String apiVersion, String extraParams) {
        BufferedReader br = null;
        
        try {
            // For example, the Azure URL with version "2020-06-01" and extra parameters
            // "format=text" becomes url + "?api-version=2020-06-01&format=text".
            String apiUrl = url + "?api-version=" + apiVersion;
            if (!extraParams.isEmpty()) {
                apiUrl += "&" + extraParams;
            }
            
            URL u = new URL(apiUrl);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            // Azure's instance metadata service rejects requests that lack this header.
            c.setRequestProperty("Metadata", "True");
            
            // Read the response
            br = new BufferedReader(new InputStreamReader(c.getInputStream()));
            StringBuffer response = new StringBuffer();
            String output;
            // Lines are appended with no separator between them. Callers only test whether the
            // result is empty.
            while ((output = br.readLine()) != null) {
                response.append(output);
            }
            
            br.close();
            return response.toString();
        } catch (Exception ex) {
            // Every failure, including a refused connection or a non-2xx status surfacing as an
            // IOException, becomes "", which isCloudInstance reads as not Azure.
            return "";
        }
    }

    /**
     * Sends a plain GET with no extra headers and returns at most the first line of the response,
     * or "" on any exception.
     */
    private static String fetchGcpMetadata(String url) {
        BufferedReader br = null;
        try {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            br = new BufferedReader(new InputStreamReader(c.getInputStream()));
            StringBuffer response = new StringBuffer();
            String output;
            // A single if reads only one line, and that is enough for the caller's non-empty test.
            if((output = br.readLine()) != null) {
                response.append(output);
            }
            br.close();
            return response.toString();
        }catch (Exception ex) {
            return "";
        }
    }
}
