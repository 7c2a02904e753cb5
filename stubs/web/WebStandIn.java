// Stand-in for the outside web servers the app calls (the place list, the place forecasts, the
// coordinate forecast, the site search and the time zone lookup), which cannot be reached here.
// It answers their URLs on 127.0.0.1 (http on port 80, https on 443) from places.tsv, in the
// formats the app parses. Forecast values are worked out from each place's coordinates and the
// hour. Run by stubs/web/run.sh; the app's JVM reaches it through stubs/web/hosts.
//
// java WebStandIn.java <places.tsv> <keystore.p12> <keystore password> <throttle s> <idle s>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {

    record Place(String code, String name, String region, String country, double lat, double lon,
                 String listedRegion, boolean removed) {
        String path() { return "/place/" + slug(country) + "/" + slug(region) + "/" + slug(name) + "/"; }
        String listedUrl() {
            String r = listedRegion == null ? region : listedRegion;
            return "https://www.yr.no/place/" + encode(slug(country)) + "/" + encode(slug(r)) + "/"
                    + encode(slug(name)) + "/forecast.xml";
        }
    }

    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final DateTimeFormatter GEONAMES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static final List<Place> places = new ArrayList<>();
    static final Map<String, Long> lastCoordinateRequest = new HashMap<>();
    static long throttleMillis;
    static volatile long lastRequest = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] c = line.split("\t");
            places.add(new Place(c[0], c[1], c[2], c[3], Double.parseDouble(c[4]),
                    Double.parseDouble(c[5]), c.length > 6 ? c[6] : null, c.length > 7 && c[7].equals("removed")));
        }
        throttleMillis = Long.parseLong(args[3]) * 1000;
        long idleMillis = Long.parseLong(args[4]) * 1000;

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", WebStandIn::handle);
            server.start();
        }
        System.out.println("web stand-in listening on 127.0.0.1:80 and :443");
        while (System.currentTimeMillis() - lastRequest < idleMillis)
            Thread.sleep(1000);
        System.out.println("web stand-in idle; stopping");
        System.exit(0);
    }

    static synchronized void handle(HttpExchange exchange) {
        lastRequest = System.currentTimeMillis();
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            int status = 200;
            String type = "text/xml; charset=utf-8";
            String body;
            if (host.equals("fil.nrk.no") && path.equals("/yr/viktigestader/verda.txt")) {
                type = "text/plain; charset=utf-8";
                body = placeList();
            } else if (host.equals("www.yr.no") && path.endsWith("/forecast.xml")) {
                body = placeForecast(path.substring(0, path.length() - "forecast.xml".length()), 6, 20);
            } else if (host.equals("www.yr.no") && path.endsWith("/forecast_hour_by_hour.xml")) {
                body = placeForecast(path.substring(0, path.length() - "forecast_hour_by_hour.xml".length()), 1, 48);
            } else if (host.equals("api.met.no") && path.equals("/weatherapi/locationforecastlts/1.3/")) {
                String key = query.get("lat") + ";" + query.get("lon");
                Long last = lastCoordinateRequest.put(key, lastRequest);
                body = last != null && lastRequest - last < throttleMillis ? null
                        : coordinateForecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
                if (body == null) {
                    status = 429;
                    body = "Too Many Requests";
                }
            } else if (host.equals("m.yr.no") && path.equals("/wapsoek.aspx")) {
                type = "text/html; charset=utf-8";
                body = siteSearch(query.getOrDefault("sted", ""));
            } else if (host.equals("api.geonames.org") && path.equals("/timezone")) {
                body = timeZone(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
            } else {
                body = null;
            }
            if (body == null) {
                status = 404;
                body = "Not Found";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static String placeList() {
        StringBuilder sb = new StringBuilder();
        for (Place p : places) {
            String[] c = new String[18];
            java.util.Arrays.fill(c, "");
            c[0] = p.code;
            c[3] = p.name;
            c[6] = p.region;
            c[10] = p.country;
            c[12] = Double.toString(p.lat);
            c[13] = Double.toString(p.lon);
            c[17] = p.listedUrl();
            sb.append(String.join("\t", c)).append('\n');
        }
        return sb.toString();
    }

    /** A weatherdata document of periods of the given hours, in the place's local time. */
    static String placeForecast(String placePath, int hours, int count) {
        Place place = places.stream().filter(p -> !p.removed && p.path().equals(placePath)).findFirst().orElse(null);
        if (place == null)
            return null;
        // Local times are UTC plus longitude / 15, rounded to whole hours, not the place's real
        // time zone. Longitude 10.4 gives 0.69, rounded to +1, all year round.
        int offset = offsetHours(place.lon);
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n");
        sb.append("  <location><name>").append(xml(place.name)).append("</name><type>City</type><country>")
                .append(xml(place.country)).append("</country></location>\n  <forecast><tabular>\n");
        for (int i = 0; i < count; i++) {
            ZonedDateTime from = start.plusHours((long) i * hours);
            Weather w = weather(place.lat, place.lon, from, hours);
            String symbol = String.format(Locale.US, "%02d", w.symbol) + (hasDayNight(w.symbol) ? w.dayPart : "");
            // Each period has only symbol, precipitation, wind and temperature. The real
            // forecast.xml also carries elements such as sun times, pressure and credits.
            sb.append(String.format(Locale.US,
                    "    <time from=\"%s\" to=\"%s\"><symbol number=\"%d\" var=\"%s\"/><precipitation value=\"%.1f\"/>"
                            + "<windDirection deg=\"%.1f\"/><windSpeed mps=\"%.1f\"/><temperature unit=\"celsius\" value=\"%d\"/></time>\n",
                    LOCAL.format(from.plusHours(offset).toLocalDateTime()),
                    LOCAL.format(from.plusHours(offset + hours).toLocalDateTime()),
                    w.symbol, symbol, w.precipitation, w.windDirection, w.windSpeed, Math.round(w.temperature)));
        }
        return sb.append("  </tabular></forecast>\n</weatherdata>\n").toString();
    }

    /** Points in time with intervals ending there: hourly for two days, then every six hours. */
    static String coordinateForecast(double lat, double lon) {
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS).plusHours(1);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata><product class=\"pointData\">\n");
        for (int i = 0; i < 60; i++) {
            int step = i < 48 ? 1 : 6;
            t = i == 0 ? t : t.plusHours(step);
            Weather now = weather(lat, lon, t, 1);
            String location = String.format(Locale.US, "<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">", lat, lon);
            // Each point gives only temperature and wind, and each interval only precipitation and
            // a symbol. The real location forecast reply also has fields such as pressure,
            // humidity and cloudiness.
            sb.append(String.format(Locale.US, "<time datatype=\"forecast\" from=\"%s\" to=\"%s\">%s"
                            + "<temperature unit=\"celsius\" value=\"%.1f\"/><windDirection deg=\"%.1f\"/><windSpeed mps=\"%.1f\"/></location></time>\n",
                    UTC.format(t), UTC.format(t), location, now.temperature, now.windDirection, now.windSpeed));
            for (int hours : step == 1 ? new int[]{6, 1} : new int[]{6}) {
                Weather w = weather(lat, lon, t.minusHours(hours), hours);
                sb.append(String.format(Locale.US, "<time datatype=\"forecast\" from=\"%s\" to=\"%s\">%s"
                                + "<precipitation unit=\"mm\" value=\"%.1f\"/><symbol id=\"s\" number=\"%d\"/></location></time>\n",
                        UTC.format(t.minusHours(hours)), UTC.format(t), location, w.precipitation, w.symbol));
            }
        }
        return sb.append("</product></weatherdata>\n").toString();
    }

    static String siteSearch(String query) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><body><table class=\"search\"><tbody>\n"
                + "<tr class=\"thead\"><th>place</th><th>type</th><th>region</th></tr>\n");
        String q = query.toLowerCase(Locale.ROOT);
        for (Place p : places) {
            if (p.removed || q.isEmpty() || !p.name.toLowerCase(Locale.ROOT).contains(q) || sb.indexOf(p.path()) >= 0)
                continue;
            sb.append("<tr><td><a href=\"").append(xml(p.path())).append("\">").append(xml(p.name))
                    .append("</a></td><td>City</td><td>").append(xml(p.region + ", " + p.country)).append("</td></tr>\n");
        }
        return sb.append("</tbody></table></body></html>\n").toString();
    }

    /**
     * The real GeoNames reply follows the place's time zone. Here the offset comes from longitude
     * alone, and dstOffset always equals gmtOffset, so summer time never shifts it.
     */
    static String timeZone(double lat, double lon) {
        int offset = offsetHours(lon);
        LocalDateTime local = LocalDateTime.now(ZoneOffset.UTC).plusHours(offset);
        double[] sun = sunriseSunset(lat, lon, local.getDayOfYear());
        LocalDateTime midnight = local.truncatedTo(ChronoUnit.DAYS);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames>\n<timezone tzversion=\"stand-in\">\n"
                + String.format(Locale.US, "<lat>%.4f</lat><lng>%.4f</lng>\n", lat, lon)
                + "<dstOffset>" + offset + ".0</dstOffset>\n<gmtOffset>" + offset + ".0</gmtOffset>\n"
                + "<time>" + GEONAMES.format(local) + "</time>\n"
                + "<sunrise>" + GEONAMES.format(midnight.plusMinutes(Math.round(sun[0] * 60))) + "</sunrise>\n"
                + "<sunset>" + GEONAMES.format(midnight.plusMinutes(Math.min(Math.round(sun[1] * 60), 24 * 60 - 1))) + "</sunset>\n"
                + "</timezone>\n</geonames>\n";
    }

    // ---- the weather, worked out from the coordinates and the time ----

    record Weather(double temperature, double precipitation, double windDirection, double windSpeed,
                   int symbol, String dayPart) {}

    static int offsetHours(double lon) {
        return (int) Math.round(lon / 15);
    }

    /** Local sunrise and sunset in hours; 0 and 24 under the midnight sun, 12 and 12 in polar night. */
    static double[] sunriseSunset(double lat, double lon, int dayOfYear) {
        double declination = -23.44 * Math.cos(2 * Math.PI / 365 * (dayOfYear + 10));
        double cosHourAngle = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(declination));
        double noon = 12 + (offsetHours(lon) * 15 - lon) / 15;
        if (cosHourAngle <= -1)
            return new double[]{0, 24};
        if (cosHourAngle >= 1)
            return new double[]{noon, noon};
        double halfDay = Math.toDegrees(Math.acos(cosHourAngle)) / 15;
        return new double[]{noon - halfDay, noon + halfDay};
    }

    static boolean hasDayNight(int symbol) {
        return symbol <= 8 && symbol != 4;
    }

    /** Colder towards the poles, in winter and at night; cloud and rain drift with place and time. */
    static Weather weather(double lat, double lon, ZonedDateTime fromUtc, int hours) {
        LocalDateTime local = fromUtc.plusHours(offsetHours(lon)).toLocalDateTime();
        double hour = local.getHour() + hours / 2.0;
        double t = fromUtc.toEpochSecond() / 3600.0;
        double winter = Math.cos(2 * Math.PI * (local.getDayOfYear() + 10) / 365) * lat / 90;
        double temperature = 27 - 0.45 * Math.abs(lat) - 12 * winter
                + 5 * Math.cos(2 * Math.PI * (hour - 15) / 24) + 3 * Math.sin(lon / 7 + t / 30);
        double cloud = (Math.sin(lat * 0.7 + lon * 0.3 + t / 9) + 1) / 2;
        double precipitation = Math.max(0, cloud - 0.6) * 4 * hours;
        int symbol;
        if (cloud < 0.25) symbol = 1;
        else if (cloud < 0.45) symbol = 2;
        else if (cloud < 0.6) symbol = 3;
        else if (cloud < 0.7) symbol = 4;
        else if (temperature <= 0) symbol = cloud < 0.85 ? 8 : 13;
        else symbol = cloud < 0.85 ? 5 : 9;

        double[] sun = sunriseSunset(lat, lon, local.getDayOfYear());
        String dayPart = sun[0] == sun[1] ? "m" : hour >= sun[0] && hour <= sun[1] ? "d" : "n";
        double windSpeed = Math.round((4 + 4 * Math.sin(lat + lon + t / 11)) * 10) / 10.0;
        double windDirection = Math.floorMod((long) (lon * 10 + t * 3), 360);
        return new Weather(Math.round(temperature * 10) / 10.0, Math.round(precipitation * 10) / 10.0,
                windDirection, windSpeed, symbol, dayPart);
    }

    // ---- text helpers ----

    static String slug(String name) {
        return name.replace(' ', '_');
    }

    static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("[;&]")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
