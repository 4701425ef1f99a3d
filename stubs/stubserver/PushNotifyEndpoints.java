/*
 * Stand-in server endpoints for push notifications: serves the images that a push payload links to
 * (a big picture is loaded over HTTP from its URL). GET /push/images/NAME answers with the data file handed to the
 * server under NAME, or 404 when none was handed to it.
 */
package stubserver;

public final class PushNotifyEndpoints {

    public static final String IMAGES = "/push/images/";

    private PushNotifyEndpoints() {
    }

    public static void install(StubServer server) {
        server.route(IMAGES, (request, srv) -> {
            byte[] image = srv.readDataFile(request.path.substring(IMAGES.length()));
            return image == null ? StubServer.Response.json(404, "{\"error\":\"no image\"}")
                    : new StubServer.Response(200, "image/png", image);
        });
    }
}
