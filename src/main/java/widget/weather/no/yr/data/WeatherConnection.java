/*
 * Stores a list of locations as serialized objects in private app storage and fetches weather data
 * over HTTP, turning XML or HTML responses into forecast, place and time-zone objects. The
 * coordinate forecast path depends on a TimeInfo, normally built by getTimeInfo from a time-zone
 * lookup. Its offset and sunrise and sunset hours shift the stored forecast times and choose day
 * or night symbols through isDay and getSymbol. Each network method opens its own
 * HttpURLConnection with explicit timeouts, disconnects in finally, and signals failure by
 * returning null or a null forecast inside the pair. The class keeps no instance state, so its
 * methods need no particular call order.
 */
package widget.weather.no.yr.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import widget.weather.no.yr.App;
import widget.weather.no.yr.Log;
import widget.weather.no.yr.R;

public class WeatherConnection {

    /**
     * The reader and the writer both use this name, and checkLocationFileExists resolves it under
     * the files directory, so renaming it leaves previously saved locations unreachable.
     */
    public static final String FILENAME = "weatherLoactions.txt";

    public static final int INFO_DETAILED = 0;
    public static final int INFO_CHUNKED = 1;



    /**
     * Appends each WeatherDataLocation found in the file to the caller's list without clearing the
     * list first; a null list makes it return at once. Reading stops at the first error, and the
     * listed exceptions are swallowed, so a missing or corrupt file leaves the list unchanged or
     * holding only the objects read before the error.
     */
    public void readWeatherDataLocationsFromFile(Context context, List<WeatherDataLocation> weatherDataLocations) {

        if(weatherDataLocations == null)
            return;

        ObjectInputStream input;
        FileInputStream fis = null;

        try {

            fis = context.openFileInput(FILENAME);
            input = new ObjectInputStream(fis);

            Object o;

            // Each writeObject call in saveWeatherDataLocationsToFile matches one readObject call
            // here, so objects come back in the order they were saved.
            while((o = input.readObject()) != null) {
                // An object of any other type ends the whole read through the ClassCastException
                // catch, and the objects already added stay in the list.
                if (!(o instanceof WeatherDataLocation))
                    throw new ClassCastException();

                weatherDataLocations.add((WeatherDataLocation)o);

            }

            input.close();

        } catch (StreamCorruptedException e) {

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } catch (ClassNotFoundException e) {

        } catch (ClassCastException e) {

        } catch (NullPointerException e) {

        } finally {
            // The read always ends with an EOFException, which skips input.close() above.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Checks only for presence in the directory that openFileInput and openFileOutput use, so an
     * empty or unreadable file still counts as existing.
     */
    public boolean checkLocationFileExists(Context context) {
        File file = new File(context.getFilesDir().getAbsolutePath(), FILENAME);
        return (file.exists());
    }



    /**
     * Overwrites the file with the given locations in list order and returns whether opening and
     * writing all succeeded. A null or empty list returns false without touching the file, so an
     * earlier save survives. Any exception during opening or writing returns false and may leave a
     * partly written file.
     */
    public boolean saveWeatherDataLocationsToFile(Context context, List<WeatherDataLocation> weatherDataLocations) {

        boolean isSuccess = true;

        if(weatherDataLocations == null || weatherDataLocations.isEmpty())
            return false;

        ObjectOutputStream output = null;
        FileOutputStream fos = null;

        try {

            // MODE_PRIVATE replaces the old contents rather than appending, which the reader
            // relies on: a single ObjectOutputStream header precedes all the objects, and an
            // appended second header would break deserialization.
            fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            output = new ObjectOutputStream(fos);

            for(WeatherDataLocation loc : weatherDataLocations) {
                output.writeObject(loc);
            }

        } catch (Exception e) {
            isSuccess = false;

        } finally {

            // The object stream is closed first so its buffered bytes reach the file stream before
            // that stream is closed.
            try {if(output != null) output.close();} catch(IOException e) {}
            try {if(fos != null) fos.close();} catch(IOException e) {}

        }

        return isSuccess;

    }



    /**
     * Downloads a tab-separated place list and builds one WeatherDataLocation per line whose first
     * column trims to exactly two characters. Columns 0, 10, 3 and 17 are passed to the
     * constructor in that order. Returns null on a malformed URL or an I/O failure, and otherwise
     * returns the list, which is empty when no line qualifies.
     */
    public List<WeatherDataLocation> fetchWeatherDataLocations() {

        List<WeatherDataLocation> places = new ArrayList<>();

        HttpURLConnection connection = null;
        BufferedInputStream inputStream;

        try {

            URL url = new URL("http://fil.nrk.no/yr/viktigestader/verda.txt");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            // The list is read in one pass, with a 60-second read timeout, longer than the 10
            // seconds used for connecting and for the other requests.
            connection.setReadTimeout(60000);

            inputStream = new BufferedInputStream(connection.getInputStream());

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while ((line = r.readLine()) != null) {
                // Adjacent tabs produce empty strings between them, so each column keeps its fixed
                // index.
                String[] p = line.split("\\t");
                if (p[0] != null && p[0].trim().length() == 2) {
                    WeatherDataLocation location = new WeatherDataLocation(p[0], p[10], p[3], p[17]);
                    places.add(location);
                }
            }

        } catch (MalformedURLException e) {
            return null;

        } catch (IOException e) {
            return null;

        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return places;

    }


    /**
     * Fetches a forecast XML document from the given URL and turns each time element into a
     * TimedWeatherData holding start, end, temperature, precipitation, wind direction, wind speed
     * and a symbol. The first location element supplies the place name and country. Any caught
     * parse, number or I/O error, or a result that fails isValid, makes the method return null.
     */
    public WeatherForecastForLoc getWeatherDataFromURL(final String urlStr) {

        WeatherForecastForLoc weatherForecastForLoc = new WeatherForecastForLoc();

        boolean validData = true;

        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {

            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The User-Agent carries the app name from resources followed by fixed identification
            // fields.
            connection.setRequestProperty("User-Agent", "Android App: " +
                    App.getContext().getResources().getString(R.string.app_name) +
                    "; id: widget.weather.no.yr; email: contact@mail.example; version:1.2.5");

            inputStream = new BufferedInputStream(connection.getInputStream());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            doc.getDocumentElement().normalize();

            NodeList nl = doc.getElementsByTagName("time");

            List<TimedWeatherData> timedWeatherDataList = new ArrayList<>();

            // No time zone is set, so from and to are read as wall-clock times in the device's
            // default zone. Text after the seconds, such as a zone suffix, is ignored because
            // DateFormat.parse does not require the whole string to be consumed.
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            TimedWeatherData.Symbol symbol;

            for (int i = 0; i < nl.getLength(); i++) {

                Node node = nl.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    Element e = (Element) node;

                    long fromTime = df.parse(e.getAttribute("from")).getTime();
                    long toTime = df.parse(e.getAttribute("to")).getTime();

                    Element e1 = (Element) e.getElementsByTagName("temperature").item(0);
                    // Integer.parseInt rejects a decimal such as "3.5", which ends the whole parse
                    // through the NumberFormatException catch and returns null.
                    int value = Integer.parseInt(e1.getAttribute("value"));

                    e1 = (Element) e.getElementsByTagName("precipitation").item(0);
                    double precipit = Double.parseDouble(e1.getAttribute("value"));

                    e1 = (Element) e.getElementsByTagName("windDirection").item(0);
                    double windDir = Double.parseDouble(e1.getAttribute("deg"));

                    e1 = (Element) e.getElementsByTagName("windSpeed").item(0);
                    double windSpeed = Double.parseDouble(e1.getAttribute("mps"));

                    e1 = (Element) e.getElementsByTagName("symbol").item(0);
                    String symb = e1.getAttribute("var");
                    // The var attribute is first tried directly as the suffix of an enum name. If
                    // that fails, the text between the first '/' and the first '.' is used, so
                    // "x/03d.png" becomes var03d. If there is no '.', or the '.' comes before the
                    // '/', substring throws and the symbol falls back to none.
                    try {
                        symbol = TimedWeatherData.Symbol.valueOf("var" + symb);
                    } catch(IllegalArgumentException ex) {
                        try {
                            symbol = TimedWeatherData.Symbol.valueOf("var" + symb.substring(symb.indexOf('/') + 1, symb.indexOf('.')));
                        } catch(Exception earg) {
                            symbol = TimedWeatherData.Symbol.none;
                        }
                    }

                    TimedWeatherData timedWeatherData = new TimedWeatherData(fromTime, toTime,
                            value, precipit, windDir, windSpeed, symbol);
                    timedWeatherDataList.add(timedWeatherData);

                }

            }


            // With no location element, place name and country are stored as null.
            NodeList locationsNodes = doc.getElementsByTagName("location");
            String placeName = null;
            String country = null;

            //take first (and presumably only) location inside
            Element e = (Element) locationsNodes.item(0);
            if(e != null) {
                placeName = e.getElementsByTagName("name").item(0).getTextContent().trim();
                country = e.getElementsByTagName("country").item(0).getTextContent().trim();
            }

            weatherForecastForLoc.setData(timedWeatherDataList);
            // The update stamp is the device clock at parse time, not a time read from the
            // document.
            weatherForecastForLoc.setUpdated(System.currentTimeMillis());
            weatherForecastForLoc.setPlaceName(placeName);
            weatherForecastForLoc.setCountry(country);


        } catch (IOException e) {
            validData = false;

        } catch (ParserConfigurationException e) {
            validData = false;

        } catch (SAXException e) {
            validData = false;

        } catch (ParseException e) {
            validData = false;

        } catch (NumberFormatException e) {
            validData = false;

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null)
                connection.disconnect();
        }

        if (validData && weatherForecastForLoc.isValid())
            return weatherForecastForLoc;
        else
            return null;

    }



    /**
     * Fetches a forecast for the coordinates in timeinfo and returns the HTTP status paired with
     * the parsed forecast, or paired with null when the request or the parse fails. The status is
     * -1 if no response code was obtained. The response holds instant entries (from equals to),
     * each followed by period entries. Each instant and the periods after it form one group, and
     * each group becomes one TimedWeatherData. The place name and country come from the arguments.
     */
    public Pair<Integer, WeatherForecastForLoc> getWeatherForecastForCoordinates(final String location, final String country, final WeatherConnection.TimeInfo timeinfo) {

        final double lat = timeinfo.getLat();
        final double lon = timeinfo.getLng();

        final String pattern = "yyyy-MM-dd'T'HH:mm:s'Z'";
        final DateFormat df = new SimpleDateFormat(pattern, Locale.US);
        // The literal Z in the pattern, together with the UTC zone, makes every parsed time a UTC
        // instant; the location offset is applied only when values are stored.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Coordinates are printed by Double.toString and joined with ';', so 59.91 and 10.75 give
        // lat=59.91;lon=10.75.
        final String urlStr = "https://api.met.no/weatherapi/locationforecastlts/1.3/?lat=" + lat + ";lon=" + lon;
        Log.i("getWeatherForecastForCoordinates url:" + urlStr);

        WeatherForecastForLoc forecast = new WeatherForecastForLoc();
        List<TimedWeatherData> weatherData = new ArrayList<>();

        boolean validData = true;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        int responseCode = -1;

        try {

            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // Reading the status first lets a non-200 reply be logged and turned into an
            // IOException below, while the code still reaches the caller in the pair.
            responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {

                inputStream = new BufferedInputStream(connection.getInputStream());
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                doc.getDocumentElement().normalize();

                NodeList nl = doc.getElementsByTagName("time");
                List<List<Node>> times = new ArrayList<>();
                List<Node> timeNodes = null;

                // minTimeDiff becomes the gap between the first two instant entries and then
                // serves as the expected step. Grouping stops at the first later instant whose gap
                // to the previous one is larger. For instants at 12:00, 13:00, 14:00 and 18:00 UTC
                // the step is one hour, the 18:00 entry ends the loop, and three groups remain.
                // previousTime starts at 0, so the first gap is measured from the epoch and is
                // compared only against Long.MAX_VALUE.
                long minTimeDiff = Long.MAX_VALUE;
                long previousTime = 0L;

                for(int i = 0; i < nl.getLength(); ++i) {

                    Node node = nl.item(i);
                    NamedNodeMap map = node.getAttributes();
                    Node from = map.getNamedItem("from");
                    Node to = map.getNamedItem("to");

                    // A time element without from or to abandons the parse with a
                    // NullPointerException. That type is not among the catches below, so it leaves
                    // this method.
                    if(from == null || to == null)
                        throw new NullPointerException();

                    long fromTime = df.parse(from.getNodeValue()).getTime();
                    long toTime = df.parse(to.getNodeValue()).getTime();

                    // Times before 1970 are rejected in the same way.
                    if(fromTime < 0L || toTime < 0L)
                        throw new NullPointerException();

                    if(fromTime == toTime) {
                        long timeDiff = fromTime - previousTime;
                        if(timeDiff > minTimeDiff)
                            break;

                        timeNodes = new ArrayList<>();
                        times.add(timeNodes);
                        if(times.size() == 2)
                            minTimeDiff = timeDiff;
                        previousTime = fromTime;
                    }

                    // A period entry that appears before any instant entry has no group to join,
                    // so the parse is abandoned.
                    if(timeNodes == null)
                        throw new NullPointerException();

                    timeNodes.add(node);

                }

                // These values carry over from one group to the next, so a group that lacks a
                // temperature, wind or precipitation element repeats the previous group's value.
                // Until a first value is found, temperature is -99, wind speed is -1 and the
                // others are 0.
                double windSpeed = -1D;
                double windDir = 0D;
                double precipit = 0D;
                int value = -99;

                // Converts hours east of UTC to milliseconds: an offset of 1 gives 3,600,000 and
                // an offset of 5.5 gives 19,800,000. The result is added to both ends of every
                // stored period.
                final long linearZoneMs = (long)(timeinfo.getGmtTimeZone() * 1000F * 60F * 60F);

                for(int i = 0; i < times.size(); ++i) {

                    if(i < times.size()) {

                        Date date = null;

                        // The first node of every group is its instant entry, so its from
                        // attribute is the group's start.
                        Node firstNode = times.get(i).get(0);
                        Node fromNode = firstNode.getAttributes().getNamedItem("from");

                        if(fromNode != null)
                            date = df.parse(fromNode.getNodeValue());

                        if(date == null)
                            throw new NullPointerException();

                        long fromTime = date.getTime();
                        long toTime = fromTime;

                        // Only a positive start produces an entry; a start of zero abandons the
                        // parse.
                        if(fromTime > 0) {
                            // the period ends one detected step after its start
                            toTime = fromTime + minTimeDiff;
                            Node locationNode = null;

                            // The first location child of the instant entry supplies temperature,
                            // rounded by Math.round (so -2.5 becomes -2), plus the deg attribute
                            // of windDirection and the mps attribute of windSpeed.
                            for(int ii = 0; ii < firstNode.getChildNodes().getLength(); ++ii) {
                                if(firstNode.getChildNodes().item(ii).getNodeName().equals("location")) {
                                    locationNode = firstNode.getChildNodes().item(ii);
                                    break;
                                }
                            }
                            for(int ii = 0; ii < locationNode.getChildNodes().getLength(); ++ii) {
                                String nodeName = locationNode.getChildNodes().item(ii).getNodeName();

                                if (nodeName.equals("temperature")) {
                                    value = (int)Math.round(Double.parseDouble(locationNode.getChildNodes().item(ii).getAttributes().getNamedItem("value").getNodeValue()));

                                } else if (nodeName.equals("windDirection")) {
                                    windDir = Double.parseDouble(locationNode.getChildNodes().item(ii).getAttributes().getNamedItem("deg").getNodeValue());

                                } else if (nodeName.equals("windSpeed")) {
                                    windSpeed = Double.parseDouble(locationNode.getChildNodes().item(ii).getAttributes().getNamedItem("mps").getNodeValue());
                                }

                            }

                            // among the entries after the first, the one with the latest start supplies precipitation and symbol
                            long maxDateTime = 0L;
                            int chunkedInfoIndex = 1;

                            // Starting at index 1 skips the instant entry itself, and because the
                            // comparison is >=, a later node wins a tie on start time.
                            for(int j = 1; j < times.get(i).size(); ++j) {
                                Node n = times.get(i).get(j);
                                NamedNodeMap map = n.getAttributes();
                                Node from = map.getNamedItem("from");

                                if (from != null) {
                                    long millis = df.parse(from.getNodeValue()).getTime();
                                    if(millis >= maxDateTime) {
                                        maxDateTime = millis;
                                        chunkedInfoIndex = j;
                                    }

                                } else {
                                    throw new NullPointerException();

                                }
                            }

                            Node chunkedInfoNode = times.get(i).get(chunkedInfoIndex);
                            locationNode = null;

                            for(int ii = 0; ii < chunkedInfoNode.getChildNodes().getLength(); ++ii) {
                                if(chunkedInfoNode.getChildNodes().item(ii).getNodeName().equals("location")) {
                                    locationNode = chunkedInfoNode.getChildNodes().item(ii);
                                    break;
                                }
                            }

                            // The value stays -1 when no symbol element is found; getSymbol then
                            // builds var-1, which matches no constant and falls back to none.
                            int symbolNumber = -1;

                            for(int ii = 0; ii < locationNode.getChildNodes().getLength(); ++ii) {
                                String nodeName = locationNode.getChildNodes().item(ii).getNodeName();

                                if(nodeName.equals("precipitation")) {
                                    precipit = Double.parseDouble(locationNode.getChildNodes().item(ii).getAttributes().getNamedItem("value").getNodeValue());

                                } else if(nodeName.equals("symbol")) {
                                    symbolNumber = Integer.parseInt(locationNode.getChildNodes().item(ii).getAttributes().getNamedItem("number").getNodeValue());
                                }

                            }

                            // Day or night is judged from the unshifted UTC start plus the offset
                            // inside isDay, not from the shifted value stored below.
                            TimedWeatherData.Symbol symbol = getSymbol(symbolNumber, isDay(new Date(fromTime), timeinfo));

                            // Stored times are UTC plus the offset, so reading them as UTC shows
                            // the location's local clock time.
                            weatherData.add(new TimedWeatherData(fromTime + linearZoneMs, toTime + linearZoneMs, value, precipit, windDir, windSpeed, symbol));

                        } else {
                            throw new NullPointerException();
                        }
                    }
                }

                forecast.setData(weatherData);
                forecast.setUpdated(System.currentTimeMillis());
                // This response is not read for a name or country, so both come from the
                // arguments.
                forecast.setPlaceName(location);
                forecast.setCountry(country);

            } else {
                // A non-200 status is logged with all response headers and then routed through the
                // IOException catch, so the forecast becomes null while responseCode keeps the
                // status.
                logHeader(connection.getHeaderFields());
                throw new IOException("http response code: " + responseCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            validData = false;

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            validData = false;

        } catch (SAXException e) {
            e.printStackTrace();
            validData = false;

        } catch (ParseException e) {
            e.printStackTrace();
            validData = false;

        } catch (NumberFormatException e) {
            e.printStackTrace();
            validData = false;

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null)
                connection.disconnect();
        }

        // The code is returned even when the forecast is null, so a caller can inspect it after a
        // failed request.
        if (!validData || !forecast.isValid())
            forecast = null;

        return new Pair<>(responseCode, forecast);

    }


    /**
     * Searches the site for a place name and scrapes the result table into SiteExtractedPlace
     * entries of title, region and absolute link. Returns null when the request fails with an I/O
     * error or the page lacks the expected search table. A malformed URL does not clear validData,
     * so that case returns the list, which is empty. Header rows, rows with too few cells, and
     * rows whose middle cell reads exactly "region" are left out.
     */
    public List<SiteExtractedPlace> searchYRSite(String sted) {

        List<SiteExtractedPlace> extractedPlaces = new ArrayList<>();

        boolean validData = true;

        HttpURLConnection connection = null;
        InputStream inputStream = null;

        // The search term is appended as given, so the caller must apply any URL encoding the term
        // needs.
        String urlStr = "https://m.yr.no/wapsoek.aspx?sted=" + sted;

        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            //language setup
            connection.setRequestProperty("Cookie", "brp=spr=eng");

            inputStream = new BufferedInputStream(connection.getInputStream());
            // jsoup decodes the stream as UTF-8 and takes the request URL as the base, while the
            // links below are built from the raw href.
            org.jsoup.nodes.Document doc = Jsoup.parse(inputStream, "utf-8", urlStr);
            org.jsoup.nodes.Element body = doc.body();
            Elements search = body.getElementsByClass("search");

            // Missing markup is signalled with NullPointerException so that it reaches the catch
            // that returns null.
            if(search.isEmpty())
                throw new NullPointerException();

            org.jsoup.nodes.Element searchMain = search.get(0);
            Elements searchMainChildrenList = searchMain.children();
            org.jsoup.nodes.Element tbody = null;

            // If several tbody children exist, the loop keeps the last one.
            for(org.jsoup.nodes.Element e : searchMainChildrenList) {
                if(e.tagName().equals("tbody"))
                    tbody = e;
            }

            if(tbody == null)
                throw new NullPointerException();

            org.jsoup.nodes.Element placeCell;
            org.jsoup.nodes.Element regionCell;
            org.jsoup.nodes.Element secondCell;

            for(org.jsoup.nodes.Element e : tbody.children()) {

                if(e.tagName().equals("tr") && !e.hasClass("thead")) {
                    Elements childrenTrList = e.children();

                    if(childrenTrList.isEmpty())
                        continue;

                    try {
                        // Cell 0 holds the link, cell 1 is checked for the text "region", and cell
                        // 2 supplies the region shown to the user.
                        placeCell = childrenTrList.get(0);
                        regionCell = childrenTrList.get(2);
                        secondCell = childrenTrList.get(1);

                        if(secondCell.html().equals("region"))
                            continue;

                        // The first child of the place cell is taken as the link; a cell without
                        // children throws IndexOutOfBoundsException and the row is skipped.
                        org.jsoup.nodes.Element a = placeCell.child(0);
                        // Encoding turns reserved characters into percent escapes and spaces into
                        // '+', and %2F is then turned back into '/' so the path keeps its
                        // separators: "/a b/c/" becomes "/a+b/c/".
                        String href = URLEncoder.encode(a.attr("href"), "utf-8").replaceAll("%2F", "/");
                        // Title and region are the inner HTML of their cells, so entities or
                        // nested tags in them remain as markup.
                        String title = a.html();
                        String region = regionCell.html();
                        SiteExtractedPlace place = new SiteExtractedPlace(title, region, "https://www.yr.no" + href);
                        extractedPlaces.add(place);

                    } catch (IndexOutOfBoundsException ex) {
                        // rows without the expected cells are skipped
                        continue;
                    }

                }
            }

        } catch (MalformedURLException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();
            validData = false;

        } catch (NullPointerException e) {

            validData = false;

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null)
                connection.disconnect();
        }

        if(!validData)
            return null;
        else
            return extractedPlaces;

    }

    /**
     * Holds time facts for one coordinate and is set only through its constructors: daylight and
     * base offsets in hours, the local time as text, and the whole hours of sunrise and sunset.
     * The forecast code treats gmtTimeZone as hours east of UTC.
     */
    public static class TimeInfo {

        private float dstTimeZone, gmtTimeZone;
        private double lat, lng;
        private String time;
        private int sunriseHour, sunsetHour;

        /**
         * A fallback with zero offsets, the device's current local time as "yyyy-MM-dd HH:mm", and
         * fixed day hours of 7 to 20, so isDay then counts UTC hours 7 through 20 as day.
         */
        public TimeInfo(double lat, double lng) {
            dstTimeZone = 0F;
            gmtTimeZone = 0F;
            this.lat = lat;
            this.lng = lng;
            time = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date(System.currentTimeMillis()));
            sunriseHour = 7;
            sunsetHour = 20;
        }

        public TimeInfo(float dstTimeZone, float gmtTimeZone, double lat, double lng, String time, int sunriseHour, int sunsetHour) {
            this.dstTimeZone = dstTimeZone;
            this.gmtTimeZone = gmtTimeZone;
            this.lat = lat;
            this.lng = lng;
            this.time = time;
            this.sunriseHour = sunriseHour;
            this.sunsetHour = sunsetHour;
        }

        public float getDstTimeZone() {
            return dstTimeZone;
        }

        public float getGmtTimeZone() {
            return gmtTimeZone;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public String getTime() {
            return time;
        }

        public int getSunriseHour() {
            return sunriseHour;
        }

        public int getSunsetHour() {
            return sunsetHour;
        }

    }


    /**
     * Returns true when the local hour, found by adding the whole-hour part of the offset to the
     * UTC hour, falls between sunrise and sunset inclusive. At 14:00 UTC with an offset of 2 the
     * hour is 16, which is day for sunrise 7 and sunset 20. An offset of 5.5 is cut to 5, and
     * Calendar.add rolls past midnight, so 23:00 UTC plus 2 gives hour 1.
     */
    private boolean isDay(final Date date, final TimeInfo timeInfo) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);

        calendar.add(Calendar.HOUR_OF_DAY, (int)timeInfo.getGmtTimeZone());

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        return (currentHour <= timeInfo.getSunsetHour() && currentHour >= timeInfo.getSunriseHour());
    }


    /**
     * Builds an enum name from a symbol number. The listed numbers get a two-digit name with a d
     * or n suffix chosen by isDay, and every other number gets no suffix, so 3 by day gives var03d
     * and 9 gives var09. A name with no matching constant yields none; it is logged and reported
     * to Crashlytics with the number, and the parse continues.
     */
    private TimedWeatherData.Symbol getSymbol(final int number, final boolean isDay) {
        String symbName;

        switch(number) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 20:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                if(isDay)
                    symbName = String.format("var%02dd", number);
                else
                    symbName = String.format("var%02dn", number);
                break;
            default:
                symbName = String.format("var%02d", number);
                break;
        }


        TimedWeatherData.Symbol symbol;

        try {
            symbol = TimedWeatherData.Symbol.valueOf(symbName);

        } catch (IllegalArgumentException e) {
            symbol = TimedWeatherData.Symbol.none;
            String problemString = "crash parsing symbol for `"+symbName+"`";
            Log.i(problemString);
            final Exception crashlyticsException = new Exception("num:"+number+" "+problemString, e);
            Crashlytics.logException(crashlyticsException);
        }

        return symbol;
    }


    /**
     * True only when an active network exists and reports itself connected; this does not show
     * that any particular server can be reached.
     */
    public boolean hasConnectionToInternet(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * Looks up the time zone for the coordinates and returns a TimeInfo with daylight and base
     * offsets, local time text, and sunrise and sunset hours. Returns null when there is no
     * timezone element or when a listed exception is caught. Children missing from the reply leave
     * the offsets and hours at 0 and the time empty.
     */
    public WeatherConnection.TimeInfo getTimeInfo(final double lat, final double lon) {
        // Neither this format nor the Calendar below sets a zone, so both use the device default
        // and the hour extracted is the one written in the text: a sunrise whose time part is
        // 06:42 gives 6.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm" );
        final String urlTimeStr = "http://api.geonames.org/timezone?lat=" + lat + "&lng=" + lon + "&username=YOUR_GEONAMES_USERNAME";

        boolean validData = true;
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        WeatherConnection.TimeInfo lastTimeInfo = null;

        try {

            //request timezone/dst for the coordinates
            URL urlTime = new URL(urlTimeStr);
            connection = (HttpURLConnection) urlTime.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            inputStream = new BufferedInputStream(connection.getInputStream());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            doc.getDocumentElement().normalize();

            // Only the first timezone element is read.
            Node node = doc.getElementsByTagName("timezone").item(0);
            if(node == null) {
                Log.i("timezone get-api; no data");
                // The finally block still runs after this return, so the stream and the connection
                // are closed.
                return null;
            }

            NodeList nodeList = node.getChildNodes();

            Calendar cal = Calendar.getInstance();
            float dst = 0, gmt = 0;
            String time = "";
            int sunrise = 0;
            int sunset = 0;

            for(int i = 0; i < nodeList.getLength(); ++i) {

                Node n = nodeList.item(i);
                String name = n.getNodeName();
                if(name.equals("dstOffset")) {
                    dst = Float.parseFloat(n.getTextContent());
                }
                else if(name.equals("gmtOffset")) {
                    gmt = Float.parseFloat(n.getTextContent());
                }
                else if(name.equals("time")) {
                    time = n.getTextContent();
                }
                else if(name.equals("sunrise")) {
                    // Text that does not match the format throws ParseException, which makes the
                    // whole lookup return null.
                    cal.setTime(df.parse(n.getTextContent()));
                    sunrise = cal.get(Calendar.HOUR_OF_DAY);
                }
                else if(name.equals("sunset")) {
                    cal.setTime(df.parse(n.getTextContent()));
                    sunset = cal.get(Calendar.HOUR_OF_DAY);
                }

            }

            lastTimeInfo = new TimeInfo(dst, gmt, lat, lon, time, sunrise, sunset);

        } catch (IOException e) {
            e.printStackTrace();
            validData = false;

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            validData = false;

        } catch (SAXException e) {
            e.printStackTrace();
            validData = false;

        } catch (ParseException e) {
            e.printStackTrace();
            validData = false;

        } catch (NumberFormatException e) {
            e.printStackTrace();
            validData = false;

        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null)
                connection.disconnect();
        }

        if(validData)
            return lastTimeInfo;

        return null;

    }


    /**
     * Writes each header as "* name: v1; v2; " on its own line in a single log call. Being
     * private, it is called only for non-200 forecast replies.
     */
    private static void logHeader(Map<String, List<String>> map) {
        StringBuilder sb = new StringBuilder();
        sb.append("http req headers:");
        sb.append("\n");
        for(String key : map.keySet()) {
            final List<String> values = map.get(key);
            sb.append("* ");
            sb.append(key);
            sb.append(": ");
            for(String value : values) {
                sb.append(value);
                sb.append("; ");
            }
            sb.append("\n");
        }

        Log.i(sb.toString());
    }


}
