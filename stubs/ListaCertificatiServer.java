/*
 * Stand-in per il sito web dell'elenco pubblico dei certificati, che qui non si raggiunge.
 * Ascolta su 127.0.0.1: a una pagina .html risponde con un href al piu' recente *.zip.p7m
 * della cartella data, e all'indirizzo di quel file risponde con il file. Serve cio' che
 * c'e' nella cartella. Il programma lo raggiunge tramite il proxy HTTP della JVM:
 *
 *   java stubs/ListaCertificatiServer.java <porta> <cartella>
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<porta> -jar target/firmadigitale.jar download
 */
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ListaCertificatiServer {

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("In ascolto su 127.0.0.1:" + args[0] + ", cartella " + folder.getAbsolutePath());
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File newest = null;
        for (File f : folder.listFiles()) {
            if (f.getName().endsWith(".zip.p7m") && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        File asked = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        byte[] body = null;
        if (path.endsWith(".html") && newest != null) {
            body = ("<html><body><a href=\"" + newest.getName() + "\">Lista dei certificati</a></body></html>").getBytes();
        } else if (asked.getName().endsWith(".zip.p7m") && asked.isFile()) {
            body = Files.readAllBytes(asked.toPath());
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
