// Stand-in for a cloud provider's instance metadata service (AWS IMDSv2, Azure IMDS, GCP metadata
// server), which only answers on a cloud instance. It answers as the one provider named on its
// command line, on 127.0.0.1:
//   java -cp stubs/target/classes stubs.cloud.MetadataServer <port> <aws|azure|gcp> [instance-type]
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class MetadataServer {

    private final String provider;
    private final String instanceType;
    private final KeyPair signingKey;
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();

    private MetadataServer(String provider, String instanceType) throws Exception {
        this.provider = provider;
        this.instanceType = instanceType;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.signingKey = generator.generateKeyPair();
    }

    /** Starts the service on 127.0.0.1:port (0 for any free port); stop it with stop(0). */
    public static HttpServer start(int port, String provider, String instanceType) throws Exception {
        if (!provider.matches("aws|azure|gcp")) {
            throw new IllegalArgumentException("provider must be aws, azure or gcp: " + provider);
        }
        MetadataServer service = new MetadataServer(provider, instanceType);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: MetadataServer <port> <aws|azure|gcp> [instance-type]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "standard");
        System.out.println(args[1] + " metadata service on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(exchange, exchange.getRequestURI().getPath(),
                    exchange.getLocalAddress().getAddress().getHostAddress());
            if (body == null) {
                status = 404;
                body = "not found\n";
            }
        } catch (StatusException e) {
            status = e.status;
            body = e.getMessage() + "\n";
        } catch (Exception e) {
            status = 500;
            body = e + "\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Connection", "close");
        // Only the response gets Metadata-Flavor: Google; the request's own Metadata-Flavor header
        // is never checked, whereas GCP's metadata server refuses requests that lack it.
        if (provider.equals("gcp")) {
            exchange.getResponseHeaders().set("Metadata-Flavor", "Google");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(HttpExchange exchange, String path, String ip) throws Exception {
        String header;
        switch (provider) {
            case "aws":
                if (path.equals("/latest/api/token")) {
                    header = exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token-ttl-seconds");
                    int ttl = header != null && header.matches("\\d{1,5}") ? Integer.parseInt(header) : 0;
                    if (!exchange.getRequestMethod().equals("PUT") || ttl < 1 || ttl > 21600) {
                        throw new StatusException(400, "PUT with a TTL of 1 to 21600 seconds");
                    }
                    String token = UUID.randomUUID().toString();
                    tokenExpiry.put(token, System.currentTimeMillis() + ttl * 1000L);
                    return token;
                }
                header = exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token");
                Long expiry = header == null ? null : tokenExpiry.get(header);
                if (expiry == null || expiry < System.currentTimeMillis()) {
                    throw new StatusException(401, "missing or expired token");
                }
                // This identity document holds only privateIp and instanceType, far fewer fields
                // than the document a real EC2 instance returns.
                String document = "{\"privateIp\":\"" + ip + "\",\"instanceType\":\"" + instanceType + "\"}";
                switch (path) {
                    case "/latest/meta-data/local-ipv4":
                        return ip;
                    case "/latest/meta-data/instance-type":
                        return instanceType;
                    case "/latest/dynamic/instance-identity/document":
                        return document;
                    case "/latest/dynamic/instance-identity/signature":
                        // The signature comes from a key pair generated when the service starts,
                        // so unlike a real instance's signature it does not verify against AWS's
                        // published certificates.
                        Signature signature = Signature.getInstance("SHA256withRSA");
                        signature.initSign(signingKey.getPrivate());
                        signature.update(document.getBytes(StandardCharsets.UTF_8));
                        return Base64.getEncoder().encodeToString(signature.sign());
                    default:
                        return null;
                }
            case "azure":
                if (!path.equals("/metadata/instance")) {
                    return null;
                }
                String query = exchange.getRequestURI().getQuery();
                header = exchange.getRequestHeaders().getFirst("Metadata");
                if (!"True".equalsIgnoreCase(header) || query == null || !query.matches("(.*&)?api-version=[^&]+.*")) {
                    throw new StatusException(400, "needs the Metadata: True header and an api-version");
                }
                // Real Azure IMDS answers with many more fields and places the private address
                // inside a list of network interfaces, not directly under network.
                return "{\"compute\":{\"vmSize\":\"" + instanceType + "\"},\"network\":{\"privateIpAddress\":\""
                        + ip + "\"}}";
            default: // gcp: a tree of values, a folder answers with the names under it
                Map<String, String> tree = Map.of(
                        "/computeMetadata/v1/instance/machine-type", instanceType,
                        "/computeMetadata/v1/instance/network-interfaces/0/ip", ip);
                if (tree.containsKey(path)) {
                    return tree.get(path);
                }
                String folder = path.endsWith("/") ? path : path + "/";
                String names = tree.keySet().stream().filter(k -> k.startsWith(folder))
                        .map(k -> k.substring(folder.length()).replaceAll("/.*", "/"))
                        .distinct().sorted().collect(Collectors.joining("\n"));
                return names.isEmpty() ? null : names + "\n";
        }
    }

    private static final class StatusException extends Exception {
        private final int status;

        StatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
