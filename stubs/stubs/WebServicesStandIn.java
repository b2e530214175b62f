/*
 * Stand-in for the app's own web services (www.songportal.example), which can't be reached here.
 * HTTP on 127.0.0.1:80, started with SoundCloudStandIn:
 * - /webservices/songs.php?id=N: a poster for song N, a plain image of one colour that the
 *   stand-in draws from the id; 404 for an id that the SoundCloud data lacks.
 * - /webservices/authenticate.php: the login service. As a licence server's stand-in it always
 *   refuses: {"authenticated": false}. Only {"authenticated": true, "valid_till": <ms>} would
 *   make the app log in.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class WebServicesStandIn {
	/** Requests that reached the login service since the start. */
	public static int loginRequests = 0;

	static void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/webservices/songs.php", WebServicesStandIn::poster);
		server.createContext("/webservices/authenticate.php", WebServicesStandIn::authenticate);
		server.start();
	}

	private static void poster(HttpExchange ex) throws IOException {
		try {
			String id = SoundCloudStandIn.params(ex.getRequestURI().getRawQuery()).get("id");
			if (id == null || SoundCloudStandIn.track(id) == null) {
				SoundCloudStandIn.reply(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
				return;
			}
			BufferedImage image = new BufferedImage(58, 82, BufferedImage.TYPE_INT_RGB);
			Color colour = Color.getHSBColor((Integer.parseInt(id) % 37) / 37f, 0.6f, 0.9f);
			for (int x = 0; x < image.getWidth(); x++) {
				for (int y = 0; y < image.getHeight(); y++) {
					image.setRGB(x, y, colour.getRGB());
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			SoundCloudStandIn.reply(ex, 200, "image/png", png.toByteArray());
		} catch (Exception e) {
			SoundCloudStandIn.reply(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	private static void authenticate(HttpExchange ex) throws IOException {
		SoundCloudStandIn.readAll(ex.getRequestBody());
		loginRequests++;
		SoundCloudStandIn.json(ex, 200, "{\"authenticated\": false}");
	}
}
