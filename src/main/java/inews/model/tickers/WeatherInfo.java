/*
 * Holds one day's forecast and supplies its weather icon on demand. ensureImage first tries the
 * icon that AppConfig holds for the weather code. When none is found and load is set, it starts an
 * ImageLoadingTask for base URL plus code plus ".png", whose callback stores the bitmap and sets
 * it on the view.
 */
package inews.model.tickers;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.ImageLoadingTask;

import inews.model.AppConfig;

import java.util.Date;

public class WeatherInfo {	
	public Bitmap weatherImage;
	public String dateStrOrig, dateForPresentation, weekdayForPresentation;
	public Date date;
	public String minTemp, maxTemp, text, code;
	public synchronized boolean ensureImage(boolean load, final ImageView view, AppConfig conf)
	{
		try {
			Log.i("WeatherInfo", "ensureImage() conf.getWeatherIconBaseURL() url: " + conf.getWeatherIconBaseURL());
		} catch (Exception ex)
		{
			
		}
		// Without an icon base URL, no icon is looked up or downloaded and the view is left
		// unchanged.
		if (conf.getWeatherIconBaseURL() == null) return false;
		if (weatherImage == null) {			
			// While DataSource.RELOAD_UI is set, the icon from AppConfig is skipped, so a download
			// follows whenever load is true.
			if (!DataSource.RELOAD_UI) weatherImage = conf.getWeatherIcon(code);
			if ((weatherImage == null) && load) {				
				ImageLoadingTask t = new ImageLoadingTask(view, false, 0);
				t.saveImageName = "wea_"+code;
				t.onResultCall =  new ImageLoadingTask.ResultCall2() {					
					@Override
					public void imageDownloaded(Bitmap bmp, byte[] data, boolean last) {
						weatherImage = bmp;
						if (last) {
							if (view != null) if (bmp != null) view.setImageBitmap(bmp);	
						}									
					}
				};
				
				t.onPostResultCall = t.onResultCall;
				t.reportCode = 1;
				try {
					Log.i("WeatherInfo", "ensureImage() executeNowOrLater() url: " + conf.getWeatherIconBaseURL()+code+".png");
				} catch (Exception ex)
				{
					
				}
				t.executeNowOrLater(conf.getWeatherIconBaseURL()+code+".png");
				// True means a download was started; the callback sets the view later, so it is
				// not set here.
				return true;
			}							
		} 
		
		// Otherwise a bitmap that is already known is shown at once and false is returned.
		if (load && (view!=null))		
			if (weatherImage != null) view.setImageBitmap(weatherImage);
		return false;
	}		
}
