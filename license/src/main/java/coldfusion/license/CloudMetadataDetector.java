/*
 * Decides whether the JVM is running on a cloud virtual machine by probing link-local metadata
 * services in a fixed order: GCP first, and only when the coldfusion.gcp.compute system property
 * is true, then Azure, then AWS. The Azure and GCP helpers turn every failure into an empty
 * string. The AWS helpers throw IOException, which isRunningOnCloud catches and logs. On AWS, each
 * metadata read first obtains its own session token by PUT. The instance identity document must
 * verify against one of two bundled X.509 certificates, and a non-blank instance type must come
 * back.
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

import org.apache.commons.codec.binary.Base64;

public final class CloudMetadataDetector {

    /**
     * JSON key read from the identity document and compared with the local-ipv4 metadata value.
     */
    private static final String privateIpKey  = "privateIp";

    private static final String instanceTypeUrl = "http://169.254.169.254/latest/meta-data/instance-type";
    private static final String localIpv4Url = "http://169.254.169.254/latest/meta-data/local-ipv4";
    private static final String tokenUrl = "http://169.254.169.254/latest/api/token";
    private static final String identityDocumentUrl = "http://169.254.169.254/latest/dynamic/instance-identity/document";
    private static final String identitySignatureUrl = "http://169.254.169.254/latest/dynamic/instance-identity/signature";

    private static final String publicKeyPath = "coldfusion/license/iid-public.pem";
    private static final String govPublicKeyPath = "coldfusion/license/iid-public-gov.pem";

    private static final String tokenHeader = "X-aws-ec2-metadata-token";
    private static final String tokenTtlHeader = "X-aws-ec2-metadata-token-ttl-seconds";

    private static String awsMetadataBaseUrl =  "http://169.254.169.254";
    /**
     * The api-version query string is appended later by getAzureMetadataWithQuery.
     */
    private static String azureMetadataUrl =  "http://169.254.169.254/metadata/instance";

    /**
     * Read once at class initialization, so setting the property later has no effect;
     * Boolean.parseBoolean enables the GCP probe only for "true" in any letter case.
     */
    private static String gcpComputeFlag = System.getProperty("coldfusion.gcp.compute","false");
    private static final String gcpMetadataUrl = "http://metadata.google.internal";

    /**
     * Returns true as soon as GCP or Azure answers with a non-empty body; on AWS, true comes only
     * from a verified signature plus a non-blank instance type, and any exception on that path
     * leaves the result false.
     */
    private static boolean isRunningOnCloud() {
        boolean isCloud = false;
        String maybecloud = "";

        //GCP Instance Check
        if(Boolean.parseBoolean(gcpComputeFlag)){
            maybecloud = getGcpMetadata(gcpMetadataUrl);
            // An empty first line from GCP yields "", so it does not count as a cloud answer.
            if (maybecloud != null && maybecloud.length() > 0) {
                return true;
            }
        }

        String apiVersion = "2020-06-01";

        //AZURE INSTANCE CHECK
        maybecloud = getAzureMetadataWithQuery(azureMetadataUrl, apiVersion, "");
        // Any non-empty Azure response body counts, because getAzureMetadataWithQuery reports
        // every failure as "".
        if (maybecloud != null && maybecloud.length() > 0) {
            isCloud = true;
        }
        if (isCloud) {
            return true;
        }

        // AWS: 서명을 통한 더 정밀한 클라우드 환경 확인
        try {
            // Every AWS fetch below requests its own token, so a full pass issues four PUT token
            // requests.
            byte[] identityDocument = getIdentityDocument();

            // 퍼블릭 키와 서명 정보 가져오기
            PublicKey publicKey = loadPublicKey(publicKeyPath);
            // A missing resource gives a null URL from getResource, and the resulting exception
            // lands in the catch below, leaving isCloud false.
            PublicKey govPublicKey = loadPublicKey(govPublicKeyPath);
            byte[] signature = getIdentitySignature();

            // 서명 검증 - 둘 중 하나라도 일치하면 인스턴스 타입을 확인
            if (verifySignature(identityDocument, signature, publicKey) ||
                    verifySignature(identityDocument, signature, govPublicKey)) {
                String localIp = getImdsMetadata(localIpv4Url);
                // The document is parsed as a JSON map and its privateIp is compared
                // case-insensitively; a non-map document throws ClassCastException into the catch.
                if ((localIp != null && !"".equals(localIp))
                        && localIp.equalsIgnoreCase((String) ((Map) JSONUtils.deserializeJSON(
                        new String(identityDocument), Boolean.FALSE)).get(privateIpKey))) {
                    InetAddress localHost = InetAddress.getLocalHost();
                    InetAddress[] addresses = InetAddress.getAllByName(localHost.getCanonicalHostName());
                    // 비교 결과는 사용되지 않음
                    for (int idx = 0; idx < addresses.length; idx++) {
                        localIp.equalsIgnoreCase(addresses[idx].getHostAddress());
                    }
                }
                // A whitespace-only instance type counts as absent, so, for example, "  " sets
                // isCloud to false.
                String instanceType = getImdsMetadata(instanceTypeUrl);
                if (instanceType != null && instanceType.trim().length() > 0) {
                    isCloud = true;
                } else {
                    isCloud = false;
                }
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.info(e.getMessage());
        }
        return isCloud;
    }

    // AWS: IMDS에서 메타데이터를 가져오는 메서드
    private static String getImdsMetadata(String metadataPath) throws IOException {
        String token = getImdsToken();
        URL url = new URL(metadataPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty(tokenHeader, token);

        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            return br.readLine();
        }
    }

    // AWS: IMDS 세션 토큰 요청
    private static String getImdsToken() throws IOException {
        URL url = new URL(tokenUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty(tokenTtlHeader, "21600");
        // The token is the whole response body, decoded with the platform default charset.
        conn.setDoOutput(true);

        try (InputStream is = conn.getInputStream()) {
            return new String(is.readAllBytes());
        }
    }

    // AWS: 리소스 바이트 읽기 메서드
    private static byte[] readResourceBytes(String resourcePath) throws IOException {
        InputStream is = null;
        try {
            URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(resourcePath);
            // The buffer is sized from the content length that the resource connection reports,
            // then filled by a single read.
            byte[] bytes = new byte[resourceUrl.openConnection().getContentLength()];
            is = resourceUrl.openStream();
            is.read(bytes);
            is.close();
            return bytes;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    // AWS: 퍼블릭 키 로드
    private static PublicKey loadPublicKey(String resourcePath) throws IOException, CertificateException {
        // CertificateFactory accepts the PEM text form, so the bundled .pem files are parsed
        // directly.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(readResourceBytes(resourcePath)));
        return cert.getPublicKey();
    }

    // AWS: 인스턴스 아이덴티티 문서 가져오기
    private static byte[] getIdentityDocument() throws IOException {
        InputStream is = null;
        try {
            String token = getImdsToken();
            URL url = new URL(identityDocumentUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty(tokenHeader, token);

            is = conn.getInputStream();
            return is.readAllBytes();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    // AWS: 아이덴티티 서명 가져오기
    private static byte[] getIdentitySignature() throws IOException {
        InputStream is = null;
        try {
            String token = getImdsToken();
            URL url = new URL(identitySignatureUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty(tokenHeader, token);

            is = conn.getInputStream();
            return is.readAllBytes();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    // 서명 검증
    private static boolean verifySignature(byte[] data, byte[] signature, PublicKey publicKey) {
        try {
            // Commons Codec skips non-alphabet characters such as line breaks while decoding.
            byte[] decodedSignature = Base64.decodeBase64(signature);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(data);
            // Returns false on a plain mismatch; thrown errors go through rethrow unchanged.
            return sig.verify(decodedSignature);
        } catch (Throwable exception) {
            // rethrow never returns; the throw keyword only satisfies the compiler's flow check.
            throw rethrow(exception);
        }
    }

    // Azure: 기본 API 버전으로 인스턴스 메타데이터 가져오기
    private static String getAzureInstanceMetadata() {
        String apiVersion = "2020-06-01";
        return getAzureMetadataWithQuery(azureMetadataUrl, apiVersion, "");
    }

    // Azure: Azure 인스턴스 메타데이터 가져오기
    private static String getAzureMetadata(String metadataPath, String apiVersion) {
        return getAzureMetadataWithQuery(metadataPath, apiVersion, "");
    }

    // Azure: 쿼리 파라미터 추가 가능한 버전
    private static String getAzureMetadataWithQuery(String metadataPath, String apiVersion, String query) {
        String urlString = metadataPath + "?api-version=" + apiVersion;
        if (!query.isEmpty()) {
            urlString += "&" + query;
        }

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Azure's metadata service rejects requests that lack this header.
            conn.setRequestProperty("Metadata", "True");

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line;
            // Lines are joined without separators, so a multi-line JSON body collapses into one
            // line.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            return response.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // GCP: GCP 인스턴스 메타데이터의 첫 줄 가져오기
    private static String getGcpMetadata(String metadataPath) {
        try {
            URL url = new URL(metadataPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line;
            if ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            return response.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // 검사 예외를 선언 없이 다시 던짐
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
