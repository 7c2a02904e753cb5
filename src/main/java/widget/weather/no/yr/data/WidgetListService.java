/*
 * Supplies the single row of a widget's collection view. A ListProvider is built for each intent
 * and takes the widget id and an old-data flag from it. onDataSetChanged reloads three things: the
 * widget's settings string from the "locs" preferences, the offline forecast, and the
 * too-many-requests timestamp. getViewAt then draws them through WidgetsImageGenerator into one
 * list_row. The row holds up to five stacked image slices and the link, settings and refresh
 * buttons, and each button carries a fill-in intent naming its click type and the widget id.
 */
package widget.weather.no.yr.data;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import widget.weather.no.yr.R;
import widget.weather.no.yr.gui.WeatherWidget;
import widget.weather.no.yr.gui.WidgetsImageGenerator;

public class WidgetListService extends RemoteViewsService
{
	/**
	 * Boolean intent extra; when true and no rate-limit timestamp is stored, the image is drawn in
	 * CONST_OLD_DATA mode.
	 */
	public static final String KEY_SHOWING_OLD_DATA = "showing_old_data";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new ListProvider(this.getApplicationContext(), intent);
	}

	public static class ListProvider implements RemoteViewsFactory
	{
		private Context context = null;
		private int appWidgetId;
		/**
		 * Recomputed at the start of getViewAt and getLoadingView, so a resized widget is drawn at
		 * its current width.
		 */
		int widgetsWidth;
		private WeatherForecastForLoc forecastForLoc = null;
		private boolean showingOldData = false;
		private String widgetSettings = null;
		private Long tooManyReqsMillis = null;

		public ListProvider(Context context, Intent intent)
		{
			this.context = context;
			// If the extra is missing, the id stays INVALID_APPWIDGET_ID, and the
			// WeatherForecastForLoc loaders then return null for both the forecast and the
			// rate-limit time.
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			showingOldData = intent.getBooleanExtra(KEY_SHOWING_OLD_DATA, false);
		}

		@Override
		public void onCreate()
		{
		}

		/**
		 * The fields set here are the only inputs getViewAt reads besides the width, so a changed
		 * forecast or settings string shows only after this runs again.
		 */
		@Override
		public void onDataSetChanged()
		{
			SharedPreferences preferences = context.getSharedPreferences("locs", Context.MODE_PRIVATE);
			widgetSettings = preferences.getString(Integer.toString(appWidgetId), null);

			forecastForLoc = WeatherForecastForLoc.loadDataForOfflineUse(context, appWidgetId);

			tooManyReqsMillis = WeatherForecastForLoc.getTooManyRequestsInfo(context, appWidgetId);
		}

		@Override
		public void onDestroy()
		{
		}

		@Override
		public int getCount()
		{
			// The whole forecast is one tall image split into slices inside a single row, so there
			// is always exactly one item.
			return 1;
		}

		@Override
		public RemoteViews getViewAt(int position)
		{
			RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.list_row);

			widgetsWidth = WeatherWidget.getWidgetsWidth(context, appWidgetId);

			int genMode = WidgetsImageGenerator.CONST_SUCCESS;

			// Priority: a stored too-many-requests time wins over the old-data flag, which wins
			// over normal success.
			if(tooManyReqsMillis != null)
				genMode = WidgetsImageGenerator.CONST_TOO_MANY_REQS;
			else if(showingOldData)
				genMode = WidgetsImageGenerator.CONST_OLD_DATA;

			WidgetsImageGenerator widgetsImageGenerator = new WidgetsImageGenerator(context, widgetSettings, widgetsWidth);

			Bitmap largeWidgetImage = widgetsImageGenerator.generate(forecastForLoc, genMode);
			// The layout has five image slots; slices beyond the fifth are not shown, and each
			// empty slot is set to GONE so it takes no space.
			Bitmap[] partialImages = WidgetsImageGenerator.breakDownToHeight(largeWidgetImage, 2000);
			Bitmap linkImage = widgetsImageGenerator.generateLinkImg(forecastForLoc);
			Bitmap settingsImage = widgetsImageGenerator.generateSettingsImage(forecastForLoc);
			Bitmap refreshImage = widgetsImageGenerator.generateRefreshImg(forecastForLoc);

			// A blank bitmap as wide as the widget and 10 px tall, rebuilt each call so it follows
			// the current width.
			Bitmap centerHack = Bitmap.createBitmap(widgetsWidth, 10, Bitmap.Config.ARGB_8888);
			remoteView.setImageViewBitmap(R.id.centerHack, centerHack);

			if(partialImages != null && partialImages.length >= 1 && partialImages[0] != null)
			{
				remoteView.setViewVisibility(R.id.imageView0, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.imageView0, partialImages[0]);
			}
			else
			{
				remoteView.setViewVisibility(R.id.imageView0, View.GONE);
			}

			if(partialImages != null && partialImages.length >= 2 && partialImages[1] != null)
			{
				remoteView.setViewVisibility(R.id.imageView1, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.imageView1, partialImages[1]);
			}
			else
			{
				remoteView.setViewVisibility(R.id.imageView1, View.GONE);
			}

			if(partialImages != null && partialImages.length >= 3 && partialImages[2] != null)
			{
				remoteView.setViewVisibility(R.id.imageView2, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.imageView2, partialImages[2]);
			}
			else
			{
				remoteView.setViewVisibility(R.id.imageView2, View.GONE);
			}

			if(partialImages != null && partialImages.length >= 4 && partialImages[3] != null)
			{
				remoteView.setViewVisibility(R.id.imageView3, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.imageView3, partialImages[3]);
			}
			else
			{
				remoteView.setViewVisibility(R.id.imageView3, View.GONE);
			}

			if(partialImages != null && partialImages.length >= 5 && partialImages[4] != null)
			{
				remoteView.setViewVisibility(R.id.imageView4, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.imageView4, partialImages[4]);
			}
			else
			{
				remoteView.setViewVisibility(R.id.imageView4, View.GONE);
			}

			// The link button needs both a generated image and the link setting turned on in the
			// widget settings.
			if(linkImage != null && PrefsWidgetSettings.getLinkToYR(widgetSettings))
			{
				remoteView.setViewVisibility(R.id.imgBtnToYR, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.imgBtnToYR, linkImage);

				String url = PrefsWidgetSettings.getURL(widgetSettings);
				if(url != null)
				{
					// Keeps everything up to the last slash and appends the page name, so
					// "a/b/forecast.xml" becomes "a/b/hour_by_hour.html". With no slash,
					// lastIndexOf gives -1 and the result is just "hour_by_hour.html".
					int indexOfSlash = url.lastIndexOf('/');
					url = url.subSequence(0, indexOfSlash + 1) + "hour_by_hour.html";
				}

				// This is a fill-in intent: when the button is tapped, its extras are merged into
				// the collection's pending-intent template, so the receiver gets the click type,
				// the URL and the widget id.
				Intent clickIntentTemplate = new Intent();
				// The LIST_ITEM_CLICK_KEY value tells the receiver which button was pressed.
				clickIntentTemplate.putExtra(WeatherWidget.LIST_ITEM_CLICK_KEY, WeatherWidget.LIST_ITEM_CLICK_TYPE_LINK);
				clickIntentTemplate.putExtra(WeatherWidget.URL_KEY, url);
				clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				remoteView.setOnClickFillInIntent(R.id.imgBtnToYR, clickIntentTemplate);
			}
			else
			{
				remoteView.setViewVisibility(R.id.imgBtnToYR, View.GONE);
			}

			// Same pattern as the link button, but always shown when an image exists and with no
			// URL extra.
			if(settingsImage != null)
			{
				remoteView.setViewVisibility(R.id.imgBtnSettings, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.imgBtnSettings, settingsImage);

				Intent clickIntentTemplate = new Intent();
				clickIntentTemplate.putExtra(WeatherWidget.LIST_ITEM_CLICK_KEY, WeatherWidget.LIST_ITEM_CLICK_TYPE_SETTINGS);
				clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				remoteView.setOnClickFillInIntent(R.id.imgBtnSettings, clickIntentTemplate);
			}
			else
			{
				remoteView.setViewVisibility(R.id.imgBtnSettings, View.GONE);
			}

			if(refreshImage != null)
			{
				remoteView.setViewVisibility(R.id.imgBtnRefresh, View.VISIBLE);
				remoteView.setImageViewBitmap(R.id.imgBtnRefresh, refreshImage);

				Intent clickIntentTemplate = new Intent();
				clickIntentTemplate.putExtra(WeatherWidget.LIST_ITEM_CLICK_KEY, WeatherWidget.LIST_ITEM_CLICK_TYPE_REFRESH);
				clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				remoteView.setOnClickFillInIntent(R.id.imgBtnRefresh, clickIntentTemplate);
			}
			else
			{
				remoteView.setViewVisibility(R.id.imgBtnRefresh, View.GONE);
			}

			return remoteView;
		}

		@Override
		public RemoteViews getLoadingView()
		{
			// Shown while getViewAt works; before the first onDataSetChanged, widgetSettings is
			// still null when it reaches the generator.
			widgetsWidth = WeatherWidget.getWidgetsWidth(context, appWidgetId);

			RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_layout_loading);

			WidgetsImageGenerator widgetsImageGenerator = new WidgetsImageGenerator(context, widgetSettings, widgetsWidth);
			Bitmap bmp = widgetsImageGenerator.generateImageWithText(R.string.loading, appWidgetId);

			remoteView.setImageViewBitmap(R.id.imageView, bmp);

			Bitmap centerHack = Bitmap.createBitmap(widgetsWidth, 10, Bitmap.Config.ARGB_8888);
			remoteView.setImageViewBitmap(R.id.centerHack, centerHack);

			return remoteView;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are just positions and hasStableIds is false, so the host does not reuse views
			// by id.
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}
	}
}
