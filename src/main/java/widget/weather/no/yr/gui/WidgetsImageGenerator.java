/*
 * Draws the widget's bitmaps with the Android Canvas API: a forecast image with a header for the
 * first period and one row per forecast period, plus link, refresh, settings and text-only button
 * images. loadConfig turns the settings string and the display density into pixel sizes and Paint
 * objects kept in fields that the generators read, so init has to run again whenever the settings
 * change. The forecast image is built in two passes over one bitmap: a background-only pass, a
 * DST_IN fill that scales its alpha to the background transparency setting, then a content pass
 * that draws text, icons and wind arrows on top, unaffected by that alpha. The width and height
 * fields are overwritten by the generators and read by the gradient helpers, so a shader always
 * follows the width set most recently. Static helpers slice a tall bitmap into strips and
 * round-trip a bitmap through WebP.
 */
package widget.weather.no.yr.gui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import widget.weather.no.yr.R;
import widget.weather.no.yr.data.PrefsWidgetSettings;
import widget.weather.no.yr.data.PrefsWidgetSettings.WindSpeedType;
import widget.weather.no.yr.data.TimedWeatherData;
import widget.weather.no.yr.data.TimedWeatherData.Symbol;
import widget.weather.no.yr.data.TimedWeatherData.TemperatureType;
import widget.weather.no.yr.data.WeatherForecastForLoc;

/**
 * Generates images for the widgets.
 */
public class WidgetsImageGenerator {

	/**
	 * Paints built by loadConfig and shared by all generators. The field named backgroundColor
	 * holds the footer shade (the darkest of the three derived shades), while footerBgColor holds
	 * the header shade plus a card shadow.
	 */
	private Paint textPaint, backgroundColor, headerBgColor, footerBgColor,
	temperatureBgColor, temperatureTextPaint, backgroundTransparencyPaint,
	iconPaint, precipitationPaint, precipitationTextPaint,
	dateTextPaint, timeTextPaint;
	/**
	 * Pixel sizes, each a dp value times the density: paddingTop is the header height,
	 * heightOfHour the height of one forecast row, buttonHeight the height of the button images.
	 */
	private int paddingLeft, paddingRight, paddingTop, paddingBottom, heightOfHour, buttonHeight;
	/**
	 * rowMargin is the vertical gap after each row, cornerRoundness the card radius in pixels,
	 * textSize the base font size.
	 */
	private float rowMargin, cornerRoundness, textSize;
	/**
	 * Current bitmap size in pixels, reassigned by generate, generateImageWithText,
	 * generateLinkImg and generateRefreshImg and read by the two gradient shader helpers.
	 */
	int width, height;
	/**
	 * ZOOM multiplies the display density; GRADIENT_OVERFLOW makes the temperature gradient start
	 * a tenth of the width left of the bitmap edge.
	 */
	private static final float ZOOM = 1.0f, GRADIENT_OVERFLOW = 1.1f;
	
	/**
	 * Raw settings string handed to every PrefsWidgetSettings getter.
	 */
	private String settings;
	/**
	 * scaling is density times ZOOM; shadowSize is in dp and is multiplied by scaling wherever it
	 * is used.
	 */
	private float scaling, shadowSize = 4;
	private Bitmap[] corners = null;
	/**
	 * 24-hour clock label for each row and for the refresh button, in the default locale and time
	 * zone.
	 */
	private DateFormat hourFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Weekday followed by day and month in parentheses; the row drawing upper-cases the result.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("EEEE '('dd MMM')'");
	private Context ctx;
	/**
	 * Decoded weather icons keyed by symbol. A failed decode stores null, which the next lookup
	 * treats as absent, so it tries again.
	 */
	private Map<Symbol, Bitmap> iconMap;	
	/**
	 * Widget width in pixels given to the constructor and returned unchanged by getWidgetsWidth.
	 */
	private int receivedWidth;
	
	/**
	 * The status values generate() draws for.
	 */
	public static final int
	CONST_SUCCESS = 11,
	CONST_OLD_DATA = 12,
	CONST_TOO_MANY_REQS = 13;

	/**
	 * Constructor for the Generator
	 * @param context context to generate to
	 * @param settingsString All widget settings
	 * @param maxWidth The width to set the bitmap to
	 */
	public WidgetsImageGenerator(Context context, String settingsString, int maxWidth) {
		ctx = context;
		iconMap = new HashMap<Symbol, Bitmap>();
		receivedWidth = maxWidth;
		// Runs after ctx is assigned because loadConfig reads the display metrics and the settings
		// through it.
		init(settingsString);
	}

	/**
	 * Replaces the settings and rebuilds every size and paint from them; bitmaps made before the
	 * call keep their old look.
	 */
	public void init(String settingsString){
		settings = settingsString;
		loadConfig();
	}

	/**
	 * Loads config values
	 */
	private void loadConfig() {
		// Density converts dp to pixels, e.g. 2.0 on a screen with twice the baseline density.
		scaling = ctx.getResources().getDisplayMetrics().density;

		scaling *= ZOOM;
		// With scaling 2 this gives textSize 24, heightOfHour 60, paddings 14 left and right,
		// paddingTop 104 and buttonHeight 104 pixels.
		textSize = 12 * scaling;
		heightOfHour = (int) (30 * scaling);

		paddingLeft = (int) (7 * scaling);
		paddingRight = (int) (7 * scaling);
		paddingTop = (int) (52 * scaling);
		paddingBottom = (int) (1 * scaling);
		buttonHeight = (int) (52 * scaling);

		rowMargin = 8 * scaling;
		// Radius in pixels: the setting value times scaling.
		cornerRoundness = scaling * PrefsWidgetSettings.getCornerRoundness(settings);

		// Set paints
		float[] mainColorHsv   = new float[3];
		float[] contentColorHsv = new float[3];
		float[] footerColorHsv = new float[3];
		float[] headerColorHsv = new float[3];
		// Contrast spreads the three brightness values apart: header is brightest, content in the
		// middle, footer darkest.
		int contrast = PrefsWidgetSettings.getBackgroundContrast(settings);
		int backgroundColor = PrefsWidgetSettings.getBackgroundColor(settings);
		
		Color.colorToHSV(backgroundColor, mainColorHsv);
		final float HUE_FACTOR = 1300f;
		float MORE_CONTRAST_FACTOR = 1.7f;
		// With contrast 130 the step is 130 / 1300 = 0.1 and the header step is 1.7 times that,
		// 0.17. In every branch below the header is the step 0.17 above the content and the
		// content is the step 0.1 above the footer; hue and saturation always come from the chosen
		// color.
		float CONTRAST_DIFFERENCE = contrast / HUE_FACTOR;
		float CONTRAST_DIFFERENCE_COMPENSATED = MORE_CONTRAST_FACTOR * CONTRAST_DIFFERENCE;
		
		// Chosen when a header brighter than the chosen color would pass the top of the range: the
		// header is pinned at 1.0 and the others are derived downward. E.g. brightness 0.9 with
		// steps 0.1 and 0.17 gives header 1.0, content 0.83, footer 0.73.
		if(mainColorHsv[2] + CONTRAST_DIFFERENCE_COMPENSATED > 1.0f){
			// header gets full lightness
			headerColorHsv[0] = mainColorHsv[0];
			headerColorHsv[1] = mainColorHsv[1];
			headerColorHsv[2] = 1.0f;
			
			// calculate for contentColor
			contentColorHsv[0] = mainColorHsv[0];
			contentColorHsv[1] = mainColorHsv[1];
			contentColorHsv[2] = headerColorHsv[2] - CONTRAST_DIFFERENCE_COMPENSATED;
			
			// calculate footer color
			footerColorHsv[0] = mainColorHsv[0];
			footerColorHsv[1] = mainColorHsv[1];		
			footerColorHsv[2] = contentColorHsv[2] - CONTRAST_DIFFERENCE;
		}
		else if(mainColorHsv[2] - CONTRAST_DIFFERENCE < 0f){
			// footer gets no lightness
			footerColorHsv[0] = mainColorHsv[0];
			// Chosen when a footer darker than the chosen color would fall below 0: the footer is
			// pinned at 0 and the others built upward. E.g. brightness 0.05 with steps 0.1 and
			// 0.17 gives footer 0, content 0.1, header 0.27.
			footerColorHsv[1] = mainColorHsv[1];
			footerColorHsv[2] = 0.0f;
			
			// calculate content color
			contentColorHsv[0] = mainColorHsv[0];
			contentColorHsv[1] = mainColorHsv[1];
			contentColorHsv[2] = footerColorHsv[2] + CONTRAST_DIFFERENCE;					
			
			// calculate header color
			headerColorHsv[0] = mainColorHsv[0];
			headerColorHsv[1] = mainColorHsv[1];		
			headerColorHsv[2] = contentColorHsv[2] + CONTRAST_DIFFERENCE_COMPENSATED;					
		}
		else{
			// main color is content color
			contentColorHsv[0] = mainColorHsv[0];
			contentColorHsv[1] = mainColorHsv[1];
			contentColorHsv[2] = mainColorHsv[2];		

			// Plain case, the chosen color is the content shade. E.g. brightness 0.5 with steps
			// 0.1 and 0.17 gives header 0.67, content 0.5 and footer 0.4.
			headerColorHsv[0] = mainColorHsv[0];
			headerColorHsv[1] = mainColorHsv[1];		
			headerColorHsv[2] = contentColorHsv[2] + CONTRAST_DIFFERENCE_COMPENSATED;		
			
			footerColorHsv[0] = mainColorHsv[0];
			footerColorHsv[1] = mainColorHsv[1];
			footerColorHsv[2] = contentColorHsv[2] - CONTRAST_DIFFERENCE;		
		}
		
		
		// HSVToColor returns opaque colors; transparency is applied later through
		// backgroundTransparencyPaint's alpha.
		int contentColor = Color.HSVToColor(contentColorHsv);
		int footerColor = Color.HSVToColor(footerColorHsv);
		int headerColor = Color.HSVToColor(headerColorHsv);
		// Only its alpha is used: the generators copy it into DST_IN fills that fade whatever
		// background was already drawn.
		backgroundTransparencyPaint =  new Paint();
		backgroundTransparencyPaint.setAlpha(PrefsWidgetSettings.getBackgroundAlpha(settings)); 		
		
		this.backgroundColor = new Paint();
		this.backgroundColor.setColor(footerColor);
		this.backgroundColor.setAntiAlias(true);
		
		headerBgColor = new Paint();
		headerBgColor.setColor(headerColor);
		headerBgColor.setAntiAlias(true);
		
		// Copies the header color and anti-aliasing, then gets the card shadow, so the footer card
		// has the header shade.
		footerBgColor = new Paint(headerBgColor);
		
		applyCardShadowLayer(footerBgColor);

		temperatureBgColor = new Paint();
		temperatureBgColor.setColor(contentColor);
		temperatureBgColor.setAlpha(255);
		temperatureBgColor.setAntiAlias(true);
		// Soft gray glow around the temperature band of scaled radius 5, with no offset.
		temperatureBgColor.setShadowLayer(5f * scaling, 0f, 0f, Color.argb(100, 20, 20, 20));

		// Copies the footer paint's anti-aliasing, then takes its own color and alpha from the
		// precipitation settings.
		precipitationPaint = new Paint(this.backgroundColor);
		precipitationPaint.setColor(PrefsWidgetSettings.getPrecipitationColor(settings));
		precipitationPaint.setAlpha(PrefsWidgetSettings.getPrecipitationBackgroundAlpha(settings));

		textPaint = new Paint();
		textPaint.setColor(PrefsWidgetSettings.getTextColor(settings));
		int fontTransparency = PrefsWidgetSettings.getTextAlpha(settings);
		textPaint.setAlpha(fontTransparency);
		textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textPaint.setAntiAlias(true);
		// Right alignment is the base; derived paints that need left or center alignment override
		// it.
		textPaint.setTextAlign(Align.RIGHT);
		textPaint.setTextSize(textSize);

		// Copies the text paint at 70 percent size and recolors it; being right-aligned, the x
		// given when drawing is where the number ends.
		precipitationTextPaint = new Paint(textPaint);
		precipitationTextPaint.setTextSize(textSize * 0.7f);
		precipitationTextPaint.setColor(PrefsWidgetSettings.getPrecipitationColor(settings));
		int precipitationFontTransparency = PrefsWidgetSettings.getPrecipitationTextAlpha(settings);
		precipitationTextPaint.setAlpha(precipitationFontTransparency);

		timeTextPaint = new Paint(textPaint);
		timeTextPaint.setTextAlign(Align.LEFT);

		dateTextPaint = new Paint(timeTextPaint);
		dateTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		dateTextPaint.setTextAlign(Align.CENTER);
		// Date labels are centered and 1.2 times the time label size.
		dateTextPaint.setTextSize(timeTextPaint.getTextSize() * 1.2f);

		temperatureTextPaint = new Paint(textPaint);
		temperatureTextPaint.setTextAlign(Align.LEFT);
		// Dark shadow offset down and right so temperature numbers stand out over the gradient.
		temperatureTextPaint.setShadowLayer(3 * scaling, 1.5f * scaling, 1.5f * scaling, Color.argb(110, 0, 0, 0));

		iconPaint = new Paint();
		iconPaint.setAntiAlias(true);
		
		// getColor includes the alpha set from the text alpha setting, so icons fade together with
		// the text.
		iconPaint.setAlpha(Color.alpha(textPaint.getColor()));
	}

	/**
	 * Horizontal gradient running from the header shade at 1.2 times the width to the footer shade
	 * at 0.55 times the width, clamped. E.g. width 400: header shade at x 480, footer shade at x
	 * 220 and everywhere left of it, so the right edge shows about 31 percent of the way toward
	 * the footer shade.
	 */
	private Shader getContentBackgroundShader(){
		return new LinearGradient(width * ZOOM * 1.2f, 0, width * ZOOM * 0.55f, 0, headerBgColor.getColor(), backgroundColor.getColor(), TileMode.CLAMP);
	}

	/**
	 * Horizontal gradient from the header shade a tenth of the width left of x 0 to the content
	 * shade at 0.4 of the width, clamped. E.g. width 400 runs from x -40 to x 160; right of 160
	 * the content shade is flat.
	 */
	private Shader getTemperatureBackgroundShader(){
		return new LinearGradient(width * (GRADIENT_OVERFLOW - 1.0f) * ZOOM * -1.0f, 0, width * ZOOM * 0.4f, 0, headerBgColor.getColor(), temperatureBgColor.getColor(), TileMode.CLAMP);
	}

	
	/**
	 * Apply a card shadow to the Paint passed in as parameter.
	 * @param paint paint that gets the shadow layer
	 */
	private void applyCardShadowLayer(Paint paint){
        // Blur radius is shadowSize times scaling times 1.8 and the offset moves the shadow
        // upward. E.g. scaling 2 gives blur 14.4 and offset -8.1 pixels, so the card casts its
        // shadow onto what lies above it.
        final float lvl1_depth = 1.8f;
        
        // lvl 1 alpha and y-offset adjustment
        paint.setShadowLayer(shadowSize * scaling * lvl1_depth, 0, -1 * (shadowSize + 0.05f) * scaling, Color.argb(80, 30, 30, 30));
	}
	
	/**
	 * Builds two square bitmaps filled with the header shade with a quarter circle cleared out;
	 * drawn just below the header's bottom edge they give concave corners at the left and right
	 * edges.
	 */
	private Bitmap[] getRoundedInnerCorners(){
		if(null != corners){
			return corners;
		}
		
		// Radius grows the corner size by this factor before rounding up, e.g. cornerRoundness 16
		// gives 18.4 and a radius of 19.
		final float FACTOR = 1.15f; // magic number
		int rad;
		
		// This local array is what gets filled and returned; each call builds fresh bitmaps.
		Bitmap[] corners = new Bitmap[2];
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xffff0000);
		// SRC_OUT keeps the source only where the destination is transparent, so drawing the
		// circle over the opaque fill clears the circle's area.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		
		float extra = cornerRoundness * FACTOR;
		rad = (int) Math.ceil(extra);
		// With no rounding a 1x1 transparent bitmap stands in for both corners, so callers can
		// still draw them and read their width.
		if(rad < 1)
		{
			corners[0] = corners[1] = Bitmap.createBitmap(1, 1, Config.ARGB_8888); // invisible
			return corners;
		}
		Bitmap rightCor = Bitmap.createBitmap(rad, rad, Config.ARGB_8888);
		Canvas cor = new Canvas(rightCor);
		cor.drawColor(headerBgColor.getColor());
		// Circle centered at the bitmap's bottom-right corner leaves color only in the top-left
		// area outside the arc; this bitmap is drawn at the left edge.
		cor.drawCircle(rad, rad, rad, paint);
		corners[0] = rightCor;
		
		Bitmap leftCor = Bitmap.createBitmap(rad, rad, Config.ARGB_8888);
		Canvas corLeft = new Canvas(leftCor);
		corLeft.drawColor(headerBgColor.getColor());
		// Circle centered at the bottom-left corner leaves color in the top-right area; this
		// bitmap is drawn against the right edge.
		corLeft.drawCircle(0, rad, rad, paint);
		corners[1] = leftCor;
		
		return corners;
	}

	/**
	 * Creates the weather image for the given forecast and status.
	 */
	public Bitmap generate(WeatherForecastForLoc weatherForecastForLoc, int status) {
		
		if (weatherForecastForLoc != null && weatherForecastForLoc.getData() != null) {
			for (TimedWeatherData data : weatherForecastForLoc.getData()) {
				// Sets the display units on every period of the caller's forecast. valueOf throws
				// IllegalArgumentException if the stored name matches no enum constant.
				data.setTempType(TimedWeatherData.TemperatureType.valueOf(PrefsWidgetSettings.getTemperatureType(settings)));
				data.setWindSpeedType(PrefsWidgetSettings.WindSpeedType.valueOf(PrefsWidgetSettings.getWindSpeedUnits(settings)));
			}
		}
		
		// Draw the backgrounds, apply the background alpha to them, then draw the content on top.
		Bitmap backbuffer = generate(weatherForecastForLoc, status, true, null);
		
		// DST_IN keeps the destination and multiplies its alpha by the source alpha, so only the
		// alpha matters, not the red color. E.g. alpha 128 leaves the background at about half
		// opacity.
		Paint alphaMaskApplyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		alphaMaskApplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		alphaMaskApplyPaint.setColor(0xffff0000);
		alphaMaskApplyPaint.setAlpha(backgroundTransparencyPaint.getAlpha());
		Canvas backbufferCanvas = new Canvas(backbuffer);
		backbufferCanvas.drawRect(new Rect(0, 0, backbufferCanvas.getWidth(), backbufferCanvas.getHeight()), alphaMaskApplyPaint);
		
		// The content pass draws into the same bitmap; with the same forecast it computes the same
		// width and height, so the sizes match.
		return generate(weatherForecastForLoc, status, false, backbuffer);
	}

	/**
	 * backgroundOnly selects the pass: true draws cards, bands and gradients, false draws text,
	 * icons and arrows. The buffer, when given, is drawn into instead of a new bitmap.
	 */
	private Bitmap generate(WeatherForecastForLoc weatherForecastForLoc, int status, boolean backgroundOnly, Bitmap reuseBackAlphaMaskBuffer) {
		// A null forecast becomes an empty one so the rest needs no null checks; with no data the
		// header shows dashes, so the placeholder place and country names are not drawn.
		if (weatherForecastForLoc == null) {
			weatherForecastForLoc = new WeatherForecastForLoc();
			weatherForecastForLoc.setData(new ArrayList<TimedWeatherData>());
			weatherForecastForLoc.setUpdated(System.currentTimeMillis());
			weatherForecastForLoc.setPlaceName("place_name");
			weatherForecastForLoc.setCountry("country_name");
		}
		
		final float CORNER_RADIUS = cornerRoundness;
		List<TimedWeatherData> data = weatherForecastForLoc.getData();

		if (data != null && !data.isEmpty()) {
			// count heights of dates
			int heightsOfDates = 0;
		
			for (int i = 0; i < data.size(); i++) {
				// Each period is represented by the midpoint of its start and end; every day
				// change between neighbors adds a date label row.
				if (i != 0 && shouldPrintDate((data.get(i - 1).getTimeEnd() + data.get(i - 1).getTimeStart()) / 2, (data.get(i).getTimeEnd() + data.get(i).getTimeStart()) / 2)) {
					heightsOfDates++;
				}
			}		
			
			width = getWidgetsWidth();
			// Each row takes heightOfHour and is followed by a margin, with one extra margin on
			// top. E.g. scaling 1, five periods and one day change: 30 * 6 + 8 * 7 + 52 + 1 = 289
			// pixels.
			height = (int) (heightOfHour  * (data.size() + heightsOfDates) + rowMargin * (1 + data.size() + heightsOfDates) + paddingTop + paddingBottom);
		}
		else {			
			width = getWidgetsWidth();
			// Room for one message row with a margin on each side: at scaling 1, 30 + 16 + 52 + 1
			// = 99 pixels.
			height = (int) (heightOfHour + rowMargin * 2 + paddingTop + paddingBottom);					
		}

		Bitmap bitmap = 
				(null == reuseBackAlphaMaskBuffer) ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : 
				reuseBackAlphaMaskBuffer
				;
		Canvas canvas = new Canvas(bitmap);					

		// Area between the header and the footer padding; the band and gradient drawing is clipped
		// to it.
		Rect contentRectangle = new Rect(0, paddingTop, width, height - paddingBottom);

		if (data == null || data.isEmpty()) {
			if(backgroundOnly){
				canvas.save();
				canvas.clipRect(contentRectangle);

				Paint bgRect = new Paint();
				bgRect.setShader(getContentBackgroundShader());
				canvas.drawPaint(bgRect);

				canvas.restore();						
			}
			else {

				// No data, write message.
				Paint noDataPaint = new Paint(textPaint);
				noDataPaint.setTextAlign(Align.CENTER);
				noDataPaint.setTextSize(noDataPaint.getTextSize() * 1.1f);

				// Baseline half a text size below the middle, which roughly centers the message
				// vertically.
				canvas.drawText(ctx.getResources().getString(R.string.no_data), canvas.getWidth() / 2, (contentRectangle.bottom + contentRectangle.top) / 2 + noDataPaint.getTextSize() / 2, noDataPaint);
			}

		} 
		else { // if data, draw the scale bars etc
			// Extremes are taken in Celsius whatever the display unit, so the band shape does not
			// depend on the chosen unit.
			int maxTemp = findMinMaxTemp(data, true);
			int minTemp = findMinMaxTemp(data, false);
			// Horizontal span left for the temperature scale after the left third, the icon
			// column, the wind column and room for a wide temperature label. Pixels per degree
			// divide it by the range, e.g. span 120 over 4 to 10 degrees gives 20, so 7 degrees
			// sits at width / 3 + 60.
			float graphWidth = width - paddingRight * 1.5f - heightOfHour - paddingRight * 0.7f - heightOfHour - temperatureTextPaint.measureText("-9999") - width / 3;
			// at least one degree of range, so equal temperatures still get finite positions
			float degreHeight = graphWidth / Math.max(1f, (float) maxTemp - (float) minTemp);
			// Pixels by which each unit of precipitation intensity pulls the precipitation edge
			// left of the temperature edge.
			float precipitationHeight = 25 * scaling;
			if(backgroundOnly){
				// draw main background layer
				canvas.save();
				{
					canvas.clipRect(contentRectangle);
					
					Paint bgRect = new Paint(); 
					bgRect.setShader(getContentBackgroundShader());
					canvas.drawPaint(bgRect);
				}
				canvas.restore();						
			}
			
			// draw temperature curves
			float y = paddingTop;
			{
				// Function area.
				{
					// Save and restore bracket each clip so later drawing is no longer limited by
					// it.
					canvas.save();
					canvas.clipRect(contentRectangle);

					// Create path.
					Path temperatureLine = new Path();
					// The band outline starts at the top-left corner; the part above the header
					// bottom is cut away by the clip.
					temperatureLine.moveTo(0, 0);

					float  yPath = y, yPathEnd = y;
					for (int i = 0; i < data.size(); i++) {
						// Floored so the band and precipitation edges land on whole pixels and
						// line up with each other.
						float tempX = (float) Math.floor(width / 3 + ((float) data.get(i).getTemp(TemperatureType.CELSIUS) - minTemp) * degreHeight);

						// start of the row
						if(i == 0)
						{
							temperatureLine.lineTo(tempX, 0);
						}
						else if(shouldPrintDate((data.get(i - 1).getTimeEnd() + data.get(i - 1).getTimeStart()) / 2, (data.get(i).getTimeEnd() + data.get(i).getTimeStart()) / 2))
						{
							// At a day change the previous row's x is carried one row height
							// further down before the outline moves to this row's start; the date
							// separator drawn later covers that stretch.
							temperatureLine.rLineTo(0, heightOfHour);
							temperatureLine.lineTo(tempX, yPath);
						}
						else
						{
							temperatureLine.lineTo(tempX, yPath);
						}

						// end of the row
						if (i == data.size() - 1)
						{
							// The last row runs to the bitmap bottom so the band reaches the
							// footer.
							yPathEnd = height;
						}
						else if(i == 0)
						{
							// The first row also covers the top margin, which the text pass skips
							// before the first time label.
							yPathEnd = yPath + rowMargin + heightOfHour;
						}
						else if(shouldPrintDate((data.get(i - 1).getTimeEnd() + data.get(i - 1).getTimeStart()) / 2, (data.get(i).getTimeEnd() + data.get(i).getTimeStart()) / 2))
						{
							// A row after a day change spans the date label row, a margin and its
							// own hour row.
							yPathEnd = yPath + heightOfHour * 2 + rowMargin;
						}
						else
						{
							yPathEnd = yPath + heightOfHour;
						}
						temperatureLine.lineTo(tempX, yPathEnd);

						// The margin to the next row becomes a slanted edge from this
						// temperature's x to the next one's.
						yPath = yPathEnd + rowMargin;
					}

					// Closing back along the left edge makes the filled area everything between x
					// 0 and the temperature edge.
					temperatureLine.lineTo(0, yPathEnd);
					temperatureLine.close();

					if(backgroundOnly){
						// Solid fill first for the glow shadow, then the gradient over the same
						// shape.
						canvas.drawPath(temperatureLine, temperatureBgColor);
						
						Paint bgRect = new Paint();
						bgRect.setShader(getTemperatureBackgroundShader());
						canvas.drawPath(temperatureLine, bgRect);
					}

					canvas.restore();
					canvas.save();
					canvas.clipRect(contentRectangle);
					// Intersecting with the band outline keeps the precipitation fill inside the
					// temperature band.
					canvas.clipPath(temperatureLine, Op.INTERSECT);

					y = paddingTop;
					// draw precipitation bars
					// Create path.
					Path precipitationLine = new Path();
					// This outline starts at the right edge and closes along it, so its area lies
					// right of the precipitation edge; within the band that leaves a strip ending
					// at the temperature edge. E.g. scaling 1 and intensity 0.8 give a strip 20
					// pixels wide.
					precipitationLine.moveTo(width, 0);

					yPath = y;
					yPathEnd = y;
					for (int i = 0; i < data.size(); i++) {
						float heightCalc = width / 3 + ((float) data.get(i).getTemp(TemperatureType.CELSIUS) - minTemp) * degreHeight;
						float intensity = (float) data.get(i).getPrecipitation();

						if (intensity > 0.0f) {
							heightCalc -= intensity * precipitationHeight;
						}

						// Floored like the temperature edge so the two edges use the same pixel
						// grid.
						heightCalc = (float) Math.floor(heightCalc);

						// start of the row
						if(i == 0)
						{
							precipitationLine.lineTo(heightCalc, 0);
						}
						else if(shouldPrintDate((data.get(i - 1).getTimeEnd() + data.get(i - 1).getTimeStart()) / 2, (data.get(i).getTimeEnd() + data.get(i).getTimeStart()) / 2))
						{
							precipitationLine.rLineTo(0, heightOfHour);
							precipitationLine.lineTo(heightCalc, yPath);
						}
						else
						{
							precipitationLine.lineTo(heightCalc, yPath);
						}

						// end of the row
						if (i == data.size() - 1)
						{
							yPathEnd = height;
						}
						else if(i == 0)
						{
							yPathEnd = yPath + rowMargin + heightOfHour;
						}
						else if(shouldPrintDate((data.get(i - 1).getTimeEnd() + data.get(i - 1).getTimeStart()) / 2, (data.get(i).getTimeEnd() + data.get(i).getTimeStart()) / 2))
						{
							yPathEnd = yPath + heightOfHour * 2 + rowMargin;
						}
						else
						{
							yPathEnd = yPath + heightOfHour;
						}
						precipitationLine.lineTo(heightCalc, yPathEnd);

						yPath = rowMargin + yPathEnd;
					}

					precipitationLine.lineTo(width, yPathEnd);
					precipitationLine.close();
					if(backgroundOnly){
						canvas.drawPath(precipitationLine, precipitationPaint);
					}
					canvas.restore();
					
					if(!backgroundOnly){
						// Write text for scale
						Paint scaleText = new Paint(textPaint);
						scaleText.setTextAlign(Align.CENTER);
						// Wind speed text is a quarter of the row height.
						scaleText.setTextSize(heightOfHour / 4);

						// offset tracks the bottom of the current row and offsetPrev its top; the
						// steps mirror the row layout of the band outline.
						float  offset = y, offsetPrev;
						for (int i = 0; i < data.size(); i++) {
							// Midpoint of the period, used for both the time label and the day
							// comparison.
							long time = (data.get(i).getTimeEnd() + data.get(i).getTimeStart()) / 2;
							if(i == 0)
							{
								offset = offset + rowMargin;
								offsetPrev = offset;
								offset = offset + heightOfHour;
								// Baseline is the row bottom minus half the spare height, which
								// centers a line of textSize. E.g. row 30 and text 12 give a
								// baseline 21 pixels below the row top.
								canvas.drawText(hourFormat.format(new Date(time)), paddingLeft * 2, offset - ((offset - offsetPrev) - textSize) / 2, timeTextPaint);
							}
							else if(shouldPrintDate((data.get(i - 1).getTimeEnd() + data.get(i - 1).getTimeStart()) / 2, time))
							{
								offsetPrev = offset;
								offset = offset + heightOfHour;
								// Centers the date label within its own row, using 0.8 of its size
								// as the text height.
								float makeSpaceForDateLabel = dateTextPaint.getTextSize() * 0.8f;
						        canvas.drawText(dateFormat.format(new Date(time)).toUpperCase(), width / 2, offset - (((offset) - offsetPrev) - makeSpaceForDateLabel) / 2, dateTextPaint);
								offset = offset + rowMargin;
								offsetPrev = offset;
								offset = offset + heightOfHour;
								canvas.drawText(hourFormat.format(new Date(time)), paddingLeft * 2, offset - ((offset - offsetPrev) - textSize) / 2, timeTextPaint);
							}
							else
							{
								offsetPrev = offset;
								offset = offset + heightOfHour;
								canvas.drawText(hourFormat.format(new Date(time)), paddingLeft * 2, offset - ((offset - offsetPrev) - textSize) / 2, timeTextPaint);
							}

							// Draw precipitation if any.
							float heightCalc = width / 3 + ((float) data.get(i).getTemp(TemperatureType.CELSIUS) - minTemp) * degreHeight;
							// Same x as the band edge but not floored; labels are placed from this
							// value.
							float intensity = (float) data.get(i).getPrecipitation();

							if (intensity > 0.0f) {
								// Checks whether the number at its normal spot, left of the
								// precipitation strip, would run into the time label on the left.
								// E.g. scaling 1, time width 30 and number width 15: the time
								// column ends at 43.5, while edge 100 with intensity 2 puts the
								// number's left end at 100 - 50 - 8 - 15 - 3 = 24, so it moves
								// inside the band.
								if (timeTextPaint.measureText("99:99") + paddingLeft * 1.5f + scaling * 3 > heightCalc - intensity * precipitationHeight - scaling * 8 - precipitationTextPaint.measureText("9.9") - scaling * 3) {
									// we are hugging the content edge - avoid rendering on top of the content

									// compare lightness of precipitation color and background; use a more contrasting text color if too close
									int textOriginalColor = precipitationTextPaint.getColor();									
									float[] precipitationHSV = new float[3];
									float[] backgroundHSV = new float[3];

									Color.colorToHSV(precipitationPaint.getColor(), precipitationHSV);
									Color.colorToHSV(backgroundColor.getColor(), backgroundHSV);

									// Text color becomes the footer shade, moved 0.2 in brightness
									// away from the precipitation color when the two are less than
									// 0.3 apart. E.g. precipitation 0.6 and footer 0.5 differ by
									// 0.1, so the text uses 0.3.
									final float THRESHOLD_DIFFERENCE = 0.3f; 
									// if we have low contrast...
									if (Math.abs(precipitationHSV[2] - backgroundHSV[2]) < THRESHOLD_DIFFERENCE) {
										// shift lightness value of background	
										if(precipitationHSV[2] > backgroundHSV[2]){
											backgroundHSV[2] -= 0.2f;
										}
										else {
											backgroundHSV[2] += 0.2f;
										}
									}

									int newTextColor = Color.HSVToColor(backgroundHSV);
									precipitationTextPaint.setColor(newTextColor);

									// keep alpha value of original text color							
									precipitationTextPaint.setAlpha(Color.alpha(textOriginalColor));

									// Placed 10 scaled pixels left of the temperature edge, inside
									// the precipitation strip.
									canvas.drawText(Float.toString(intensity), heightCalc - scaling * 10, offset - ((offset - offsetPrev) - precipitationTextPaint.getTextSize()) / 2, precipitationTextPaint);

									// restore font color
									precipitationTextPaint.setColor(textOriginalColor);
								}
								else {
									// Normal spot: the number ends 8 scaled pixels left of the
									// precipitation strip.
									canvas.drawText(Float.toString(intensity), heightCalc - intensity * precipitationHeight - scaling * 8, offset - ((offset - offsetPrev) - precipitationTextPaint.getTextSize()) / 2, precipitationTextPaint);
								}
							}

							
							// Draw temperature - if first entry or different temperature from previous...
							if (i == 0 || data.get(i).getTemp(TemperatureType.CELSIUS) != data.get(i - 1).getTemp(TemperatureType.CELSIUS)) {
								// Label shows the temperature in the display unit but is only
								// drawn for the first row and when the Celsius value changed from
								// the previous row.
								canvas.drawText(data.get(i).getTemp() + "\u00B0", heightCalc + scaling * 7, offset - ((offset - offsetPrev) - textSize) / 2, temperatureTextPaint);
							}

							// Draw weather-icon for current forecast segment if any.
							Bitmap icon = getIcon(data.get(i).getSymbol());
							// Symbols without an icon or without a matching drawable give null and
							// are skipped.
							if (icon != null) {
								// Square icon column of side heightOfHour, ending 1.5 right
								// paddings before the right edge.
								canvas.drawBitmap(icon, null, new RectF(width - paddingRight * 1.5f - heightOfHour, offsetPrev, width - paddingRight * 1.5f, offset), iconPaint);
							}

							// last, draw wind speed and direction
							String windUnit = "--";
							// Falls back to two dashes when the speed type matches none of the
							// three known units.
							if(data.get(i).getWindSpeedType() == WindSpeedType.MPS){
								windUnit = ctx.getResources().getString(R.string.wind_unit_ms);
							}
							else if(data.get(i).getWindSpeedType() == WindSpeedType.KMPH){
								windUnit = ctx.getResources().getString(R.string.wind_unit_kmh);
							}
							else if(data.get(i).getWindSpeedType() == WindSpeedType.MPH){
								windUnit = ctx.getResources().getString(R.string.wind_unit_mph);
							}

							// Wind column: one row height wide, 0.7 right paddings left of the
							// icon column.
							float widthWind1 = width - paddingRight * 1.5f - heightOfHour - paddingRight * 0.7f - heightOfHour;
							float widthWind2 = width - paddingRight * 1.5f - heightOfHour - paddingRight * 0.7f;

							// Speed text sits near the row bottom, centered in the wind column.
							canvas.drawText(String.format("%.1f", data.get(i).getWindSpeed()) + " " + windUnit, (widthWind2 + widthWind1) / 2, offset - heightOfHour * 0.15f, scaleText); 
							// Arrow fills the row above the speed text: its height is the row
							// height minus 0.3 row heights minus the text size. E.g. row 30 and
							// text 7.5 give 13 pixels after truncation.
							canvas.drawBitmap(getWindDirectionBitmap((int) (widthWind2 - widthWind1), (int) (offset - heightOfHour * 0.15f - scaleText.getTextSize() - (offsetPrev + heightOfHour * 0.15f)), data.get(i).getWindDirDeg()), widthWind1, offsetPrev + heightOfHour * 0.15f, new Paint());

							// Margin after each row, matching the band outline.
							offset = offset + rowMargin;
						}
					}
				}
			}

			if(backgroundOnly){
				float[] hsv = new float[3];
				Color.colorToHSV(temperatureBgColor.getColor(), hsv);
				final float LIGHTNESS_CHANGE = 0.04f;
				hsv[2] += LIGHTNESS_CHANGE;

				// rounded date separators with shadow, filled below the rounding
				Paint segment1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// Separator paints use the header shade; only the first carries the upward card
				// shadow.
				segment1Paint.setColor(headerBgColor.getColor());
				Paint segment2Paint = new Paint(segment1Paint);
				applyCardShadowLayer(segment1Paint);
				Paint segmentBorderPaint = new Paint();
				segmentBorderPaint.setColor(segment1Paint.getColor());

				// Walks the rows with the same steps as the text pass to find where each date
				// label row starts.
				y = paddingTop;
				for (int i = 0; i < data.size(); i++) {
					if (i == 0) {
						y += rowMargin;
						y += heightOfHour;
					} else if (shouldPrintDate((data.get(i - 1).getTimeEnd() + data.get(i - 1).getTimeStart()) / 2, (data.get(i).getTimeEnd() + data.get(i).getTimeStart()) / 2)) {
						float dateBottom = heightOfHour + y;

						canvas.save();
						// Clip spans from 5 scaled shadow sizes above the separator, room for the
						// upward shadow, down to its bottom. The round rect is three rows tall so
						// only its rounded top shows, and the plain rect repaints the area below
						// the rounding without shadow.
						canvas.clipRect(new RectF(0, y - shadowSize * 5 * scaling, width, dateBottom));
						RectF borderRect = new RectF(0, y, width, heightOfHour * 3 + y);
						canvas.drawRoundRect(borderRect, CORNER_RADIUS, CORNER_RADIUS, segment1Paint);
						canvas.drawRect(new RectF(0, CORNER_RADIUS + y, width, y + heightOfHour * 3), segment2Paint);
						canvas.restore();
						
						drawHeaderFadeGradient(canvas, dateBottom);
						
						// rounded corners; drawn on top of bottom rect
						Paint segmentLowerFiller = new Paint(Paint.ANTI_ALIAS_FLAG);
						Bitmap[] cornerMaskBitmaps = getRoundedInnerCorners();
						// Corner bitmaps hang just below the separator so it flows into the
						// content with concave corners.
						canvas.drawBitmap(cornerMaskBitmaps[0], 0, dateBottom, segmentLowerFiller);
						canvas.drawBitmap(cornerMaskBitmaps[1], canvas.getWidth() - cornerMaskBitmaps[1].getWidth(), dateBottom, segmentLowerFiller);
						
						// Skips the margin and the hour row that follow the date label, as in the
						// text pass.
						y = dateBottom + rowMargin;
						y = heightOfHour + y;
					} else {
						y = y + heightOfHour;
					}
					y += rowMargin;
				}
			}
		}

		// Write header for first data.
		if (CONST_SUCCESS == status && settings != null) {
			// The header shows the first period only for a successful status with settings
			// present; other cases show a status line instead.
			String windUnit = "--";
			if(data != null && !data.isEmpty()){
				if(data.get(0).getWindSpeedType() == WindSpeedType.MPS){
					windUnit = ctx.getResources().getString(R.string.wind_unit_ms);
				}
				else if(data.get(0).getWindSpeedType() == WindSpeedType.KMPH){
					windUnit = ctx.getResources().getString(R.string.wind_unit_kmh);
				}
				else if(data.get(0).getWindSpeedType() == WindSpeedType.MPH){
					windUnit = ctx.getResources().getString(R.string.wind_unit_mph);
				}
			}

			// The precipitation unit is always millimeters; no setting changes it.
			String precipitationUnit = ctx.getResources().getString(R.string.precipunit_mm);
			String tempString, windString, precipitationString, placeNameString, countryString;
			Bitmap weatherIcon;
			Double windDir;

			if(data != null && !data.isEmpty()){
				tempString = data.get(0).getTemp() + "\u00B0";
				windString = String.format("%.1f", data.get(0).getWindSpeed());
				windDir = data.get(0).getWindDirDeg();
				precipitationString = Double.toString(data.get(0).getPrecipitation());
				weatherIcon = getIcon(data.get(0).getSymbol());	
				// Upper-cased in the default locale.
				placeNameString = weatherForecastForLoc.getPlaceName().toUpperCase();
				countryString = weatherForecastForLoc.getCountry().toUpperCase();
			}
			else {
				tempString = " - ";
				windString = "-";
				precipitationString = "-";
				placeNameString = "-";
				countryString = "-";
				weatherIcon = null;
				windDir = null;
			}
			
			if(!backgroundOnly){
				// Tallest header item size: the header height minus one padding, e.g. 52 - 7 = 45
				// at scaling 1.
				float content_top_line_first_item_offsite_edges = paddingTop - paddingLeft;
				Paint place_text_size;
				Paint region_text_size;
				float place_region_box_toppoint_width    = 0;
				float temperature_box_item_total_width   = 0;
				Paint temperature_text_size;
				Paint wind_text_size;
				float precipitation_box_item_total_width = 0;
				float location_place_name_total_width    = 0;

				place_text_size = new Paint();
				region_text_size = new Paint();

				{
					place_text_size.setTextSize((paddingTop - paddingLeft) * 0.5f);
					region_text_size.setTextSize((paddingTop - paddingLeft) * 0.5f);

					float max_text_base_width = Math.max(place_text_size.measureText(placeNameString), region_text_size.measureText(countryString));					

					// place region box
					place_region_box_toppoint_width = max_text_base_width;
				}

				{
					// temperature box
					temperature_text_size = new Paint();
					temperature_text_size.setTextSize(content_top_line_first_item_offsite_edges);
					temperature_box_item_total_width =
							temperature_text_size.measureText(tempString) * 0.9f + paddingLeft + paddingLeft;
				}

				{
					// wind box
					wind_text_size = new Paint();
					wind_text_size.setTextSize((paddingTop - paddingLeft) / 5.0f);

					float width_of_wind_box_largest_line = Math.max(wind_text_size.measureText(windUnit), wind_text_size.measureText(windString)); // ==largest string
					temperature_box_item_total_width += width_of_wind_box_largest_line + paddingLeft;
				}

				{
					// precipitation box
					float max_text_base_width = Math.max(wind_text_size.measureText(precipitationUnit), wind_text_size.measureText(precipitationString));					
					precipitation_box_item_total_width += max_text_base_width + paddingLeft;
				}

				{
					// setup whole box
					location_place_name_total_width += temperature_box_item_total_width + precipitation_box_item_total_width + (paddingTop - paddingLeft * 2 + paddingLeft) + place_region_box_toppoint_width;
				}

				boolean is_content_narrow = (width - paddingLeft * 2 < location_place_name_total_width);				

				// draw temp string
				Paint temperature_text_size_base = new Paint(textPaint);
				float temperature_text_box_startpoint = paddingLeft;
				temperature_text_size_base.setTextAlign(Align.LEFT);
				temperature_text_size_base.setTextSize(content_top_line_first_item_offsite_edges);
				// Baseline centers the number using three quarters of the text size as its height.
				// E.g. header 52 and size 45 give a baseline at 52 - (52 - 33.75) / 2, about 42.9.
				canvas.drawText(tempString, temperature_text_box_startpoint, paddingTop - ((paddingTop - temperature_text_size_base.getTextSize() * 0.75f) / 2.0f), temperature_text_size_base);						
				// Wind box starts after the temperature text, measured at 0.9 of its width, plus
				// two paddings.
				float wind_text_box_startpoint = temperature_text_size_base.measureText(tempString) * 0.9f + paddingLeft + paddingLeft;

				{
					// draw wind speed and direction
					Paint wind_text_paint = new Paint(textPaint);
					wind_text_paint.setTextAlign(Align.CENTER);
					wind_text_paint.setTextSize((paddingTop - paddingLeft) / 5.0f);

					float width_of_wind_box_largest_line = Math.max(wind_text_paint.measureText(windUnit), wind_text_paint.measureText(windString)); // ==largest string

					float wind_text_box_middle = width_of_wind_box_largest_line / 2.0f + wind_text_box_startpoint;
					// Unit on the bottom line at one padding above the header bottom, speed one
					// text size above it.
					canvas.drawText(windUnit, wind_text_box_middle, paddingTop - paddingLeft, wind_text_paint);
					canvas.drawText(windString, wind_text_box_middle, paddingTop - paddingLeft - wind_text_paint.getTextSize(), wind_text_paint);

					// Arrow fills the space above both text lines: height is header height minus
					// two paddings minus two text sizes, e.g. 52 - 14 - 18 = 20 at scaling 1. A
					// null direction gives a plain gray box.
					canvas.drawBitmap(getWindDirectionBitmap((int) width_of_wind_box_largest_line, (int) (paddingTop - paddingLeft - wind_text_paint.getTextSize() * 2 - paddingLeft), windDir), wind_text_box_startpoint, paddingLeft, new Paint());

					// draw precipitation
					float precipitation_text_box_startpoint = width_of_wind_box_largest_line + paddingLeft + wind_text_box_startpoint;

					Paint precipitation_text_size = new Paint(textPaint);
					precipitation_text_size.setTextAlign(Align.CENTER);
					precipitation_text_size.setTextSize(wind_text_paint.getTextSize());
					// Precipitation text color comes from precipitationTextPaint, which the row
					// pass restores after any temporary recoloring.
					precipitation_text_size.setColor(precipitationTextPaint.getColor());

					float max_text_base_width = Math.max(precipitation_text_size.measureText(precipitationUnit), precipitation_text_size.measureText(precipitationString));					

					float precipitation_text_box_middle = max_text_base_width / 2.0f + precipitation_text_box_startpoint;

					canvas.drawText(precipitationUnit, precipitation_text_box_middle, paddingTop - paddingLeft, precipitation_text_size);
					canvas.drawText(precipitationString, precipitation_text_box_middle, paddingTop - paddingLeft - precipitation_text_size.getTextSize(), precipitation_text_size);

					// Drop drawn in the space above the two precipitation lines, across the width
					// of the wider line.
					drawWaterDrop(canvas, precipitation_text_box_startpoint, paddingLeft * 1.4f, precipitation_text_box_startpoint + max_text_base_width, paddingTop - paddingLeft - precipitation_text_size.getTextSize() * 2.4f);

					// Icon box starts one padding after the precipitation box.
					float weather_icon_box_startpoint = precipitation_text_box_startpoint + (max_text_base_width + paddingLeft);

					// draw weather icon; top content area is squarely filled with symbol
					if (weatherIcon != null) {
						// Square of side header height minus one padding, inset half a padding
						// from the top and bottom.
						canvas.drawBitmap(weatherIcon, null, new RectF(weather_icon_box_startpoint, paddingLeft * 0.5f, paddingTop - paddingLeft * 0.5f * 2 + weather_icon_box_startpoint, paddingTop - paddingLeft * 0.5f), iconPaint);
					}

					{
						// location box
						float text_effective_width = weather_icon_box_startpoint + (paddingTop - paddingLeft * 2 + paddingLeft);
						// Place and country are right-aligned one padding from the right edge,
						// starting after the icon square; this margin is also kept from the
						// available width.
						float right_margin = paddingLeft * 0.7f;

						Paint place_text_size_base = new Paint(textPaint);
						place_text_size_base.setTextAlign(Align.RIGHT);
						float place_text_size_value = (paddingTop - paddingLeft) * 0.5f;
						place_text_size_base.setTextSize(place_text_size_value);
						// Shrinks the font one pixel at a time until the name fits between the
						// icon and the right margin, stopping at size 0 for names that never fit.
						while (width - text_effective_width - right_margin < place_text_size_base.measureText(placeNameString) && place_text_size_value > 0) {									
							// shrink the line until it fits into the content area
							place_text_size_value -= 1;
							place_text_size_base.setTextSize(place_text_size_value);
						}

						Paint region_text_size_base = new Paint(textPaint);
						region_text_size_base.setTextAlign(Align.RIGHT);
						float region_text_size_value = (paddingTop - paddingLeft) * 0.5f;
						region_text_size_base.setTextSize(region_text_size_value);
						while (width - text_effective_width - right_margin < region_text_size_base.measureText(countryString) && region_text_size_value > 0) {									
							// shrink the line until it fits into the content area
							region_text_size_value -= 1;
							region_text_size_base.setTextSize(region_text_size_value);
						}

						// The place line counts at 0.7 of its size, so the two lines sit close
						// together.
						final float MARGIN_BETWEEN_LINES_OF_TEXT = 0.7f;
						float total_text_height = (
								place_text_size_value * MARGIN_BETWEEN_LINES_OF_TEXT + region_text_size_value);
						// Equal space above and below the two-line block. E.g. both sizes 22.5
						// give a block of 38.25 and a gap of about 6.9, so the country baseline is
						// about 45.1 and the place baseline about 22.6.
						float top_usable_space = (paddingTop - total_text_height) / 2.0f; 
						
						// draw place name and country
						canvas.drawText(countryString, width - paddingLeft, paddingTop - top_usable_space, region_text_size_base);				
						canvas.drawText(placeNameString, width - paddingLeft, paddingTop - top_usable_space - region_text_size_value, place_text_size_base);																
					}
				}
			}
			else {
				// Header background
				RectF headerRect = new RectF(0, 0, canvas.getWidth(), paddingTop);
				// Round rect gives rounded top corners; the plain rect starting one pixel below
				// the radius squares the bottom corners.
				canvas.drawRoundRect(headerRect, CORNER_RADIUS, CORNER_RADIUS, headerBgColor);
				canvas.drawRect(new RectF(0, CORNER_RADIUS + 1, canvas.getWidth(), paddingTop), headerBgColor);

				drawHeaderFadeGradient(canvas, paddingTop);
				// rounded corners; drawn on top of bottom rect
				Paint segmentLowerFiller = new Paint(Paint.ANTI_ALIAS_FLAG);
				Bitmap[] cornerMaskBitmaps = getRoundedInnerCorners();
				// Corner bitmaps go at the header's bottom edge, on each side.
				canvas.drawBitmap(cornerMaskBitmaps[0], 0, paddingTop, segmentLowerFiller);
				canvas.drawBitmap(cornerMaskBitmaps[1], canvas.getWidth() - cornerMaskBitmaps[1].getWidth(), paddingTop, segmentLowerFiller);							
			}
		}
		else if(backgroundOnly){
			// Header background
			RectF headerRect = new RectF(0, 0, canvas.getWidth(), paddingTop);
			// Same header card as in the success case, drawn for every other status during the
			// background pass.
			canvas.drawRoundRect(headerRect, CORNER_RADIUS, CORNER_RADIUS, headerBgColor);
			canvas.drawRect(new RectF(0, CORNER_RADIUS + 1, canvas.getWidth(), paddingTop), headerBgColor);

			drawHeaderFadeGradient(canvas, paddingTop);
			// rounded corners; drawn on top of bottom rect
			Paint segmentLowerFiller = new Paint(Paint.ANTI_ALIAS_FLAG);
			Bitmap[] cornerMaskBitmaps = getRoundedInnerCorners();
			canvas.drawBitmap(cornerMaskBitmaps[0], 0, paddingTop, segmentLowerFiller);
			canvas.drawBitmap(cornerMaskBitmaps[1], canvas.getWidth() - cornerMaskBitmaps[1].getWidth(), paddingTop, segmentLowerFiller);							
		}
		else {
	
			// draw status update
			if(CONST_OLD_DATA == status){
				// Status text is 1.25 times the base size, centered in the header; any status
				// other than the two named ones shows the not-configured text.
				Paint status_text_size = new Paint(textPaint);
				status_text_size.setTextAlign(Align.CENTER);
				status_text_size.setTextSize(status_text_size.getTextSize() * 1.25f);
				canvas.drawText(ctx.getResources().getString(R.string.old_data), canvas.getWidth() / 2, paddingTop / 2 + status_text_size.getTextSize() / 2, status_text_size);
			}
			else if(CONST_TOO_MANY_REQS == status){
				Paint status_text_size = new Paint(textPaint);
				status_text_size.setTextAlign(Align.CENTER);
				status_text_size.setTextSize(status_text_size.getTextSize() * 1.25f);
				canvas.drawText(ctx.getResources().getString(R.string.too_many_requests), canvas.getWidth() / 2, paddingTop / 2 + status_text_size.getTextSize() / 2, status_text_size);
			}
			else {
				Paint status_text_size = new Paint(textPaint);
				status_text_size.setTextAlign(Align.CENTER);
				status_text_size.setTextSize(status_text_size.getTextSize() * 1.25f);
				canvas.drawText(ctx.getResources().getString(R.string.not_configured), canvas.getWidth() / 2, paddingTop / 2 + status_text_size.getTextSize() / 2, status_text_size);
			}
		}
		
		// Drawn on top of content, only footer above
		if(backgroundOnly){						
			// Bottom strip behind the footer card gets the content gradient; the rect reaches past
			// the bitmap bottom, where drawing is clipped off.
			Paint buttonBackgroundPaint = new Paint();
			buttonBackgroundPaint.setShader(getContentBackgroundShader());

			// cover the bottom rounded corners
			canvas.drawRect(new RectF(0, height - paddingBottom, canvas.getWidth(), height + 40), buttonBackgroundPaint);
			
			// With data the left strip, one corner radius wide, uses the temperature gradient so
			// it matches the band behind the footer's rounded corner.
			if(data != null && !data.isEmpty()){
				buttonBackgroundPaint.setShader(getTemperatureBackgroundShader());
				canvas.drawRect(new RectF(0, height - paddingBottom, cornerRoundness, height + 40), buttonBackgroundPaint);
			}			

			// Footer card reaches two rows past the bottom, so only its rounded top corners and
			// upward shadow remain visible.
			RectF footerRect = new RectF(0, height - paddingBottom, canvas.getWidth(), height + heightOfHour * 2);
			canvas.drawRoundRect(footerRect, CORNER_RADIUS, CORNER_RADIUS, footerBgColor);
		}
		return bitmap;
	}

	private void drawHeaderFadeGradient(Canvas c, float y){
		// currently draws nothing
	}

	/**
	 * Generates an image with text for the non weather-image widgets.
	 * 
	 * @param res
	 *            Id of the string resource to draw.
	 * @param widgetIdNum
	 *            Id of the widget whose maximum height is used.
	 * @return A generated image as a Bitmap
	 */
	public Bitmap generateImageWithText(int res, int widgetIdNum) {

		// Generate image
		Paint borderMagic = new Paint(headerBgColor);
		// Message text is centered horizontally; the baseline sits at half height, so the text
		// lies just above the middle.
		Paint noDataPaint = new Paint(textPaint);
		noDataPaint.setTextAlign(Align.CENTER);

		// The card takes the background alpha directly rather than through a DST_IN pass.
		borderMagic.setAlpha(backgroundTransparencyPaint.getAlpha());

		// quick hack to get dimensions of widget
		AppWidgetManager appWidgetMan = AppWidgetManager.getInstance(ctx);

		// find out the screen resolution
	    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics(); 
	    // Density converts the dp height from the widget options into pixels, e.g. 200 dp at
	    // density 2 gives 400.
	    float density = metrics.density;

	    // get the widget max height in dip
	    Bundle options = appWidgetMan.getAppWidgetOptions(widgetIdNum);
	    // Bundle.getInt returns 0 when the option is missing, which the fallback below catches.
	    int maxHeight = (int)(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * density);
	    
	    // Fallback height at scaling 1 is 30 + 52 + 1 = 83 pixels.
	    width = getWidgetsWidth();
		
		// an unknown max height falls back to a single row
		height = (maxHeight == 0) ? heightOfHour * 1 + paddingTop + paddingBottom : maxHeight;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		RectF buttonYRLinkRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		// Card covers the whole bitmap, all four corners rounded.
		canvas.drawRoundRect(buttonYRLinkRect, cornerRoundness, cornerRoundness, borderMagic);

		// draw text
		canvas.drawText(ctx.getResources().getString(res), canvas.getWidth() / 2, canvas.getHeight() * 0.5f , noDataPaint);

		return bitmap;
	}

	/**
	 * Builds a button whose height grows with the number of wrapped lines of the link text, with
	 * the footer card over the content gradient.
	 */
	public Bitmap generateLinkImg(WeatherForecastForLoc wf){

		// Top and bottom padding around the text lines, 3 dp.
		float offset = scaling * 3f;		
		Paint noDataPaint = new Paint(textPaint);
		noDataPaint.setTextAlign(Align.CENTER);

		Paint bottomOfHeadRect = new Paint(footerBgColor);


		// wrap the link text into lines that fit the width
		width = getWidgetsWidth();
		// Words are split on single spaces and packed greedily: a word joins the current line only
		// if the line stays strictly narrower than the width minus two paddings, otherwise it
		// starts a new line; a word too wide for any line still gets a line of its own.
		String text = ctx.getResources().getString(R.string.link_text);
		String[] linkTextStringTokens = text.split(" ");

		float maxLineWidth = width - paddingLeft * 2;
		int linePos = 0;
		List<String> lines = new ArrayList<String>();

		// build line structure - try add every word to current line, respectively add a line, and then add word
		StringBuffer sb = new StringBuffer(linkTextStringTokens[linePos]);
		// first word added; all later words need to check whether space-prefixing them makes the phrase pass width limiter
		for(linePos = 1;linePos < linkTextStringTokens.length;++linePos){
			String tmp = sb.toString();
			if(noDataPaint.measureText(tmp + " " + linkTextStringTokens[linePos]) < maxLineWidth){
				sb.append(" ");
				sb.append(linkTextStringTokens[linePos]);
			}
			else {
				lines.add(sb.toString());
				sb.setLength(0); // reset			
				sb.trimToSize();
				// the word that did not fit starts the new line
				sb.append(linkTextStringTokens[linePos]);
			}
		}
		// The last partial line is always added, so there is at least one line.
		lines.add(sb.toString());

		// height depends on number of items added to the list plus offsets
		height = (int)(noDataPaint.getTextSize() * lines.size() + offset * 2);

		// Height is text size per line plus two offsets, raised to buttonHeight if smaller; the
		// offset is then recomputed to center the lines. E.g. scaling 1 with two lines: 24 + 6 =
		// 30 becomes 52 and the offset becomes 14 minus the descent.
		if(buttonHeight > height){
			height = buttonHeight;
			offset = (height - noDataPaint.getTextSize() * lines.size()) / 2f - noDataPaint.descent();
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// Gradient fills the whole bitmap and stays visible above the card's rounded corners and
		// around its shadow.
		Paint mainBgRect = new Paint();
		mainBgRect.setShader(getContentBackgroundShader());
		canvas.drawRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), mainBgRect);

		if(wf != null && wf.getData() != null && !wf.getData().isEmpty()){
			// The same temperature strip as beside the main image's footer, one corner radius
			// wide.
			mainBgRect.setShader(getTemperatureBackgroundShader());
			canvas.drawRect(new RectF(0, 0, cornerRoundness, canvas.getHeight()), mainBgRect);			
		}			

		applyCardShadowLayer(bottomOfHeadRect);		
		
		// main image
		RectF buttonYRLinkRect = new RectF(0, paddingBottom * -1, canvas.getWidth(), canvas.getHeight());
		// Card starts one bottom padding above the top, drawn with the upward shadow.
		canvas.drawRoundRect(buttonYRLinkRect, cornerRoundness, cornerRoundness, bottomOfHeadRect);
		// Shadow removed so the squaring rect below casts none.
		bottomOfHeadRect.clearShadowLayer();
		
		// only the top corners stay rounded
		canvas.drawRect(new RectF(0, cornerRoundness + 1, canvas.getWidth(), canvas.getHeight()), bottomOfHeadRect);

		Paint tapDetectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tapDetectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		tapDetectPaint.setColor(0xffff0000);
		tapDetectPaint.setAlpha(backgroundTransparencyPaint.getAlpha());
		// Fades everything drawn so far to the background alpha; the text drawn next keeps its own
		// alpha.
		canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), tapDetectPaint);

		
		// draw text
		for(int i = 0;i < lines.size();++i){

			String currentLine = lines.get(i);

			// Baseline of line i is i + 1 text sizes below the top offset.
			canvas.drawText(currentLine, width / 2, (i + 1) * noDataPaint.getTextSize() + offset, noDataPaint);
		}

		return bitmap;
	}

	/**
	 * Generates an image for refreshing.
	 * 
	 * @param wf Forecast to base refresh timestamp off.
	 * @return A generated image as a Bitmap
	 */

	public Bitmap generateRefreshImg(WeatherForecastForLoc wf) {
		// Generate string with update time.
		String refreshTime = ctx.getResources().getString(R.string.refresh)
				+ " (" + hourFormat.format(new Date(wf.getLastRefresh())) + ")";

		// wf must not be null: its last refresh time is formatted into the label.
		Paint noDataPaint = new Paint(textPaint);
		noDataPaint.setTextAlign(Align.CENTER);

		Paint borderMagic = new Paint(footerBgColor);
		// Shadow cleared so the fill is flat unless the branch below adds it again.
		borderMagic.clearShadowLayer();

		
		// Calculate dimensions
		width = getWidgetsWidth();
		// Takes the width minus the settings button's share. E.g. 400 pixels gives 400 - 160 =
		// 240, and the settings button gets (int)(400 * 0.4) = 160, so the two add up to exactly
		// the widget width.
		width = width - (int)(width * 0.4f);
		height = buttonHeight;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// With the link setting on the card fills the button and only the bottom-right corner
		// stays rounded.
		if(PrefsWidgetSettings.getLinkToYR(settings)){
			// set normal background entirely
			RectF buttonYRLinkRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			// The two rects after the round rect square the top corners and then the left side,
			// bottom-left included.
			canvas.drawRoundRect(buttonYRLinkRect, cornerRoundness, cornerRoundness, borderMagic);
			// undo top rounded corners
			canvas.drawRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight() - (cornerRoundness + 1)), borderMagic);

			// undo bottom-left rounded corner
			canvas.drawRect(new RectF(0, 0, canvas.getWidth() - (cornerRoundness + 1), canvas.getHeight()), borderMagic);
		}
		else {
			Paint mainBgRect = new Paint();
			mainBgRect.setShader(getContentBackgroundShader());

			// cover the area above the card with the content background
			RectF headerRect = new RectF(0, 0, canvas.getWidth(), cornerRoundness);
			// Strip one corner radius tall at the top shows the content gradient around the card's
			// rounded top corner.
			canvas.drawRect(headerRect, mainBgRect);
			
			applyCardShadowLayer(borderMagic);
			
			// background for text
			RectF buttonYRLinkRect = new RectF((cornerRoundness + 1) * -1, paddingBottom * -1, canvas.getWidth(), canvas.getHeight());
			// Card starts one radius plus one pixel left of the bitmap, so its left corners fall
			// outside and only the right side shows rounding.
			canvas.drawRoundRect(buttonYRLinkRect, cornerRoundness, cornerRoundness, borderMagic);
		}

		// Same DST_IN fade as the link image, applied before the text.
		Paint tapDetectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tapDetectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		tapDetectPaint.setColor(0xffff0000);
		tapDetectPaint.setAlpha(backgroundTransparencyPaint.getAlpha());
		canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), tapDetectPaint);

		// draw text
		canvas.drawText(refreshTime, width / 2, height / 2 + noDataPaint.getTextSize() * 0.2f, noDataPaint);

		// Text baseline sits at half height plus 0.2 text sizes.
		return bitmap;
	}

	/**
	 * Generates an image for the settings button.
	 * 
	 * @param wf Forecast deciding whether the temperature gradient is drawn.
	 * @return A generated image as a Bitmap
	 */

	public Bitmap generateSettingsImage(WeatherForecastForLoc wf) {
		Paint noDataPaint = new Paint(textPaint);
		noDataPaint.setTextAlign(Align.CENTER);

		// Same flat card paint as the refresh button, its mirror image on the right.
		Paint borderMagic = new Paint(footerBgColor);
		borderMagic.clearShadowLayer();

		
		// Calculate dimensions
		int w = (int) (getWidgetsWidth() * 0.4f);
		// Width is 40 percent of the widget width, truncated; the refresh button takes the rest.
		int h = buttonHeight;

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if(PrefsWidgetSettings.getLinkToYR(settings)){
			// set normal background entirely
			RectF buttonYRLinkRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			// With the link setting on only the bottom-left corner stays rounded: the next rects
			// square the top corners and the right side.
			canvas.drawRoundRect(buttonYRLinkRect, cornerRoundness, cornerRoundness, borderMagic);
			// undo top rounded corners
			canvas.drawRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight() - (cornerRoundness + 1)), borderMagic);

			// undo bottom-right rounded corner
			canvas.drawRect(new RectF(cornerRoundness + 1, 0, canvas.getWidth(), canvas.getHeight()), borderMagic);
		}
		else {
			Paint mainBgRect = new Paint();
			mainBgRect.setShader(getContentBackgroundShader());
			
			// cover the area above the card with the content background
			{
				RectF headerRect = new RectF(0, 0, canvas.getWidth(), cornerRoundness);
				
				canvas.drawRect(headerRect, mainBgRect);
				
				// wf must not be null here. With data the top strip is painted again with the
				// temperature gradient, which reads the current width field.
				if(wf.getData() != null && !wf.getData().isEmpty()){
					mainBgRect.setShader(getTemperatureBackgroundShader());
					canvas.drawRect(new RectF(0, 0, canvas.getWidth(), cornerRoundness), mainBgRect);			
				}			
			}
			
			applyCardShadowLayer(borderMagic);			
			
			// background for the icon
			RectF buttonYRLinkRect = new RectF(0, paddingBottom * -1, canvas.getWidth() + cornerRoundness + 1, canvas.getHeight());
			// Card reaches one radius plus one pixel past the right edge, hiding its right
			// corners, and starts one bottom padding above the top.
			canvas.drawRoundRect(buttonYRLinkRect, cornerRoundness, cornerRoundness, borderMagic);
		}

		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mPaint.setColor(0xffff0000);
		mPaint.setAlpha(backgroundTransparencyPaint.getAlpha());
		// Fades the drawn background to the background alpha before the icon is added.
		canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);

		// place settings icon
	    Bitmap bitmapsettings = getSettingIcon((int)(buttonHeight * 0.6f));
	    
	    // Icon is 60 percent of the button height, centered in both directions.
	    float settings_icon_left_edge = (w - bitmapsettings.getWidth()) / 2;

	    canvas.drawBitmap(bitmapsettings, settings_icon_left_edge, (buttonHeight - bitmapsettings.getHeight()) / 2, new Paint(Paint.ANTI_ALIAS_FLAG));

		return bitmap;
	}

	/**
	 * Draws a line with a filled arrow head inside a width by height bitmap, or a gray box when
	 * the direction is null. Width and height must be positive for createBitmap.
	 */
	private Bitmap getWindDirectionBitmap(final int width, final int height, final Double directionDeg) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// Calculate wind direction based on incoming angle.
		Canvas canvas = new Canvas(bitmap);

		// Paint for the direction line
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(textPaint.getColor());
		// Full opacity here; the text alpha is applied once at the end when the bitmap is copied.
		paint.setAlpha(255);
		paint.setStrokeWidth(1 * scaling);
		paint.setStyle(Style.STROKE);
		
		float[] middle = new float[]{width / 2.0f, height / 2.0f};
		// Radius uses integer halves, e.g. width 21 and height 30 give 10.
		float radius =  Math.min(width / 2, height / 2);

		if (directionDeg == null) {
			// Unknown direction: plain gray box.
			canvas.drawColor(Color.GRAY);
			return bitmap;
		}

		// Adding 90 degrees turns 0 degrees into straight down on the canvas and 90 degrees into
		// straight left: the arrow points opposite the given compass bearing.
		double rad = (directionDeg + 90) * (Math.PI / 180);
		float[] p = new float[2];
		// Tail at the full radius behind the center, line end at 0.8 of the radius ahead of it.
		p[0] = middle[0] - (float) Math.cos(rad) * radius;
		p[1] = middle[1] - (float) Math.sin(rad) * radius;
		float[] p2 = new float[2];
		p2[0] = middle[0] + (float) Math.cos(rad) * radius * 0.8f;
		p2[1] = middle[1] + (float) Math.sin(rad) * radius * 0.8f;
		canvas.drawLine(p[0], p[1], p2[0], p2[1], paint);

		// arrow head tip at the full radius
		float[] p3 = new float[2];
		// Tip of the head at the full radius ahead of the center.
		p3[0] = middle[0] + (float) Math.cos(rad) * radius;
		p3[1] = middle[1] + (float) Math.sin(rad) * radius;

		Paint paintDot = new Paint();
		paintDot.setAntiAlias(true);
		paintDot.setColor(textPaint.getColor());
		paintDot.setAlpha(255);

		Path path = new Path();
		path.moveTo(p3[0], p3[1]);
		double angle = 0.4;
		double arrowLength = radius * 0.9;
		// Turning the angle half a circle points the head's sides back toward the tail, spread 0.4
		// radians each way and 0.9 radius long.
		rad += Math.PI;
		path.lineTo(p3[0] + (float)(Math.cos(rad - angle) * arrowLength), p3[1] + (float)(Math.sin(rad - angle) * arrowLength));
		path.lineTo(p3[0] + (float)(Math.cos(rad + angle) * arrowLength), p3[1] + (float)(Math.sin(rad + angle) * arrowLength));
		path.lineTo(p3[0], p3[1]);
		// Default paint style fills the triangle.
		canvas.drawPath(path, paintDot);

		Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		canvas = new Canvas(bitmap2);
		paint = new Paint();
		// Copying through a paint with the text alpha fades line and head together.
		paint.setAlpha(textPaint.getAlpha());
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return bitmap2;
	}

	/**
	 * Draws a filled drop with its tip at the top middle of the box; only the box's height and
	 * horizontal middle set its size.
	 */
	private void drawWaterDrop(Canvas canvas, float left, float top, float right, float bottom) {
		// draw water drop
		Paint water_drop_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		water_drop_paint.setColor(precipitationTextPaint.getColor());

		// Half-angle of the drop's point in degrees.
		float angle = 27;
		
		double angle_calc_of_whole = Math.tan(Math.toRadians(angle) * Math.cos(Math.toRadians(angle))) + 1.0;
		// Side length of the point. For box height 20 it is about 20 * 0.891 / 1.447, roughly
		// 12.3.
		float b_side_height = (float) ((bottom - top) * Math.cos(Math.toRadians(angle)) / angle_calc_of_whole);

		// Tip of the drop at the top middle.
		float[] middle = new float[]{(right + left) / 2, top};
		
		float[] middle_rotate = new float[]{
				middle[0], middle[1] + (float) (b_side_height / Math.cos(Math.toRadians(angle)))
		}; // center of drop circle
		
		// Circle center lies side / cos(27°) below the tip with radius tan(27°) times side, so the
		// side line is tangent to the circle. For height 20: center about 13.8 below the tip,
		// radius about 6.3, so the lowest point lands near the box bottom.
		float radius_of_arc = (float) (Math.tan(Math.toRadians(angle)) * b_side_height);
		float rotationDegree = (float) Math.toRadians(63f);
		
		Path mPath = new Path();
		mPath.moveTo(middle[0], middle[1]);
		// Right side at 63 degrees below horizontal, ending at the tangent point.
		mPath.lineTo(middle[0] + (float)(Math.cos(rotationDegree) * b_side_height), middle[1] + (float)(Math.sin(rotationDegree) * b_side_height));

		// lower round part of the drop, as a new contour
		float offset = -1 * angle;
		float endOffset = 180 + angle * 2;
		// Arc starts at -27 degrees, exactly the right tangent point, and sweeps 234 degrees
		// clockwise under the circle to the left tangent point.
		mPath.arcTo(new RectF(middle_rotate[0] - radius_of_arc, middle_rotate[1] - radius_of_arc, middle_rotate[0] + radius_of_arc, middle_rotate[1] + radius_of_arc), offset, endOffset, true);
		
		// Left side back to the tip.
		mPath.lineTo(middle[0], middle[1]);
		
		canvas.drawPath(mPath, water_drop_paint);
	}
	
	/**
	 * Draws a six-toothed gear in a size by size bitmap, with colors mixed from the text color and
	 * the footer shade.
	 */
	private Bitmap getSettingIcon(final int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		float[] textColorHSV = new float[3]; // h,s,v
		float valueTextMod = 0.9f;
		float valueBgMod = 1.0f;
		float[] bgColorHSV = new float[3]; // h,s,v
		
		Color.colorToHSV(textPaint.getColor(), textColorHSV);
		Color.colorToHSV(backgroundColor.getColor(), bgColorHSV);
		
		final int alpha_threshold = 210;
		// Below alpha 210 the brightness mix leans toward the text color. E.g. footer 0.4 and text
		// 0.9: (0.2 + 1.35) / 2 = 0.775; at alpha 210 or more it is (0.4 + 0.9) / 2 = 0.65.
		if(PrefsWidgetSettings.getBackgroundAlpha(settings) < alpha_threshold){
			valueTextMod = 1.5f;
			valueBgMod = 0.5f;
		}
		else {
			valueTextMod = 1.0f;
			valueBgMod = 1.0f;						
		}
		float valueMixer = (bgColorHSV[2] * valueBgMod + (textColorHSV[2] * valueTextMod)) / 2.0f; // lightness
		
		// - MAIN COLOR
		float mainColor = valueMixer;
		float LIGHTNESS_BASELINE = 0.5f;
		float MIN_LIGHTNESS_DIFFERENCE = 0.1f;

		// - SHADING COLOR, moved towards the middle lightness
		float shadingColor;
		// Shading moves 0.1 toward middle brightness, e.g. 0.775 gives 0.675 and 0.3 gives 0.4.
		if(mainColor > LIGHTNESS_BASELINE){
			shadingColor = mainColor - MIN_LIGHTNESS_DIFFERENCE;
		}
		else {
			shadingColor = MIN_LIGHTNESS_DIFFERENCE + mainColor;
		}

		// Paint for outline
		Paint paintOutline = new Paint();
		float[] paintOutlineColorHSV = new float[3];
		paintOutlineColorHSV[0] = textColorHSV[0];
		// Outline takes the text hue with 75 percent of its saturation; shading takes 90 percent
		// of that.
		paintOutlineColorHSV[1] = textColorHSV[1] * 0.75f;
		paintOutlineColorHSV[2] = mainColor;

		float[] paintShadingColorHSV = new float[3];
		paintShadingColorHSV[0] = textColorHSV[0];
		paintShadingColorHSV[1] = 0.9f * paintOutlineColorHSV[1];
		paintShadingColorHSV[2] = shadingColor;
		
		// Ring radius 0.22 and stroke 0.2 of the size, so the ring spans 0.12 to 0.32 of the size
		// from the center.
		float radiusOuter = 0.22f * size;
		
		float radiusThickness = 0.2f * size;
		Path toothPath = new Path();
		
		float center = size / 2;
		// Tooth root lies 0.176 of the size from the center, inside the ring so each tooth joins
		// it; the tip lies 0.22 further out, at about 0.4, inside the bitmap.
		float toothRoot = center - 0.8f * radiusOuter;
		
		float DOT_SIZE = 1.1f;
		float toothTip = toothRoot - DOT_SIZE * radiusThickness;
		float toothHalfWidth = 0.15f * size;
		// Each tooth is a trapezoid narrowing from 0.3 of the size at the root to 65 percent of
		// that at the tip.
		float toothTipHalfWidth = 0.65f * toothHalfWidth;
		toothPath.moveTo(center - toothHalfWidth, toothRoot);
		toothPath.lineTo(center - toothTipHalfWidth, toothTip);
		toothPath.lineTo(toothTipHalfWidth + center, toothTip);		
		toothPath.lineTo(center + toothHalfWidth, toothRoot);
		toothPath.close();

		Paint toothPaint = new Paint();
		toothPaint.setAntiAlias(true);
		toothPaint.setColor(Color.HSVToColor(paintShadingColorHSV));
		
		Matrix matrix = new Matrix();
		// Six copies of the tooth rotated 60 degrees apart around the center.
		for(int i = 0;i < 6;++i){
			matrix.setRotate(i * 60, center, center);
			canvas.setMatrix(matrix);
		    canvas.drawPath(toothPath, toothPaint);
		}

		// Rotation reset so the rings are drawn unrotated.
		matrix.setRotate(0, center, center);
		canvas.setMatrix(matrix);	
		
		// paint outline:
		paintOutline.setAntiAlias(true);
		paintOutline.setColor(Color.HSVToColor(paintOutlineColorHSV));
		paintOutline.setStyle(Paint.Style.STROKE);
		paintOutline.setStrokeWidth(radiusThickness);
		canvas.drawCircle(size / 2.0f, size / 2.0f, radiusOuter, paintOutline);

		// draw shading by drawing a shaded inner ring
		paintOutline.setColor(Color.HSVToColor(paintShadingColorHSV));
		// Thinner inner ring at 0.7 of the radius in the shading color.
		paintOutline.setStrokeWidth(radiusThickness * 0.3f);
		canvas.drawCircle(size / 2.0f, size / 2.0f, radiusOuter * 0.7f, paintOutline);
		
		// Copying through a paint with the text alpha fades the whole icon at once.
		Bitmap bitmap2 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		canvas = new Canvas(bitmap2);
		Paint paint = new Paint();
		paint.setAlpha(textPaint.getAlpha());
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return bitmap2;
	}	
	
	/**
	 * Finds the minimum or maximum temperature in given list.
	 * 
	 * @param data
	 *            List of timed weather data.
	 * @param findMax
	 *            true for the maximum, false for the minimum.
	 * @return Maximum or minimum temperature for list.
	 */
	private int findMinMaxTemp(List<TimedWeatherData> data, boolean findMax) {
		// An empty list gives 0.
		int temp = 0;

		for (int i = 0; i < data.size(); i++) {
			if (i == 0) {
				temp = data.get(i).getTemp(TemperatureType.CELSIUS);
			} else {
				// Ties replace the kept value with an equal one, so the result is the same either
				// way.
				if (findMax ? data.get(i).getTemp(TemperatureType.CELSIUS) >= temp : data.get(i).getTemp(TemperatureType.CELSIUS) <= temp) {
					temp = data.get(i).getTemp(TemperatureType.CELSIUS);
				}
			}
		}
		return temp;
	}

	/**
	 * Calculate if a date should be printed on the specified hours regarding "current" hour.
	 * 
	 * Print the date if prev date hasn't been initialized or curTime is a new day in comparison to prevTime.
	 * 
	 * @param prevTime
	 * @param curTime
	 * @return
	 */
	private boolean shouldPrintDate(Long prevTime, Long curTime) {
		// Both callers pass computed midpoints, which are never null.
		if (curTime == null)
			return false;
		// If date isn't set or we are on a different date than last time, print
		// date.
		if (prevTime == null) {
			return true;
		}
		// Dates are compared in the default time zone, e.g. 23:30 and 00:30 the next day give
		// true.
		Calendar prevCal = Calendar.getInstance();
		prevCal.setTime(new Date(prevTime));

		Calendar curCal = Calendar.getInstance();
		curCal.setTime(new Date(curTime));
		// Only the day of the year is compared.
		if (prevCal.get(Calendar.DAY_OF_YEAR) != curCal.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}

		return false;
	}

	/**
	 * Gets an icon from the drawable resources based on the symbol of the
	 * incoming timed weather data.
	 * 
	 * @param symbol
	 *            The symbol of the timed weather data.
	 * @return A bitmap image.
	 */
	private Bitmap getIcon(Symbol symbol) {
		// The none symbol never has an icon.
		if (symbol == Symbol.none) {
			return null;
		}
		Bitmap bitmap = iconMap.get(symbol);
		if (bitmap == null) {
			try {
				// The drawable is found by reflection: the field of the generated drawable class
				// named by the symbol's text gives the resource id.
				bitmap = BitmapFactory.decodeResource(ctx.getResources(),
						R.drawable.class.getDeclaredField(symbol.toString()).getInt(null));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			// Cached even when null, which counts as absent on the next lookup.
			iconMap.put(symbol, bitmap);
		}
		return bitmap;
	}

	/**
	 * Always the constructor's width, not a value read from the widget options.
	 */
	private int getWidgetsWidth(){
		return receivedWidth;
	}

	/**
	 * Break down bitmap to several bitmaps with max line count.
	 * 
	 * @param image
	 *            A single image.
	 * @param maxLineCount
	 *            Maximum lines for each separate image.
	 * @return Several images with same width as original.
	 */
	public static Bitmap[] breakDownToHeight(Bitmap image, int maxLineCount) {
		// Sanity check.
		if (maxLineCount < 100) {
			// Returns null for any limit below 100 lines.
			return null;
		}
		int imageHeight = image.getHeight();
		// A shorter image comes back as the same bitmap in a one-element array.
		if (imageHeight < maxLineCount) {
			Bitmap[] images = new Bitmap[1];
			images[0] = image;
			return images; // nothing to split
		}

		// Number of strips rounds up, e.g. height 250 with limit 100 gives three strips of 100,
		// 100 and 50 pixels.
		int imageLoopCount = (int) Math.ceil((float) imageHeight / (float) maxLineCount);
		Bitmap[] images = new Bitmap[imageLoopCount];
		int bottomSize = imageHeight;
		for (int i = 0; i < images.length; i++) {
			int newImageHeight = 0;
			// Only the last strip can be shorter than the limit.
			if ((bottomSize - (i * maxLineCount)) < maxLineCount) {
				newImageHeight = (bottomSize - (i * maxLineCount));
			} else {
				newImageHeight = maxLineCount;
			}

			Bitmap smallerImage = Bitmap.createBitmap(image.getWidth(), newImageHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(smallerImage);
			RectF inOutRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			// Source rows for strip i start at i times the limit and are copied one to one into a
			// bitmap of the same width.
			Rect rect = new Rect(0, i * maxLineCount, image.getWidth(),
					(i * maxLineCount) + newImageHeight);
			canvas.drawBitmap(image, rect, inOutRect, null);
			images[i] = smallerImage;
		}

		return images;
	}
	
	/**
	 * Compresses image to WebP and decompresses it.
	 * @param image incoming image
	 * @return compressed image of incoming image
	 */
	public static Bitmap compressToWebP(Bitmap image){
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Encodes as WebP at quality 100 into memory, then decodes the bytes into a new bitmap.
		image.compress(Bitmap.CompressFormat.WEBP, 100, os);
		byte[] byteArray = os.toByteArray();
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);		
	}

	private static int trimColorValue(int i){
		return i < 0 ? 0x0 : i > 255 ? 255 : i;
	}
	
}
