/*
 * A settings fragment that loads the all-elements preference XML, plus two listener classes that
 * copy a single font or color choice onto many numbered preference keys. Each listener reads the
 * PreferenceFilter from the preference's ClockWidgetSettings. It walks a one-bit mask m in step
 * with a key index idx, and writes or removes a "fontN" or "colorN" key only when f.isSet accepts
 * that bit of the filter's mask. All edits from one call are batched and applied together.
 */
package com.nordafen.miwidgets.clock;

import android.content.SharedPreferences;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.preferences.ColorPreference;
import com.nordafen.miwidgets.preferences.FontPreference;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;
import com.nordafen.miwidgets.widgets.PreferenceFilter;

public class ClockWidgetSettingsFragmentAllElements extends WidgetSettingsFragment {

	@Override
	protected void createPreferences() {
		addPreferencesFromResource(R.xml.clock_prefs_all_elements);
	}

	/**
	 * For "colorAll" this returns the filter's first value, and for "fontAll" it returns null. Any
	 * other key, or any key while widgetHost is null, gets its original value back.
	 */
	@Override
	public Object resolveValue(String key, Object originalValue) {
		if ( widgetHost != null ) {	
			if ( "colorAll".equals(key) ) {
				return widgetHost.getPreferenceFilter().values[0];
			}
			if ( "fontAll".equals(key) ) {
				return null;
			}
		}
		return originalValue;
	}

	/**
	 * Writes or removes one font value under every "fontN" key that the filter's fontMask selects.
	 * The bits map to keys font1 to font10 and font16 to font25.
	 */
	public static class FontPersister implements FontPreference.FontPreferenceListener {
		@Override
		public void saveFont(FontPreference pref, String value) {
			// The settings object must be a ClockWidgetSettings, or the cast throws; a null one
			// makes the call do nothing.
			ClockWidgetSettings clockSettings = (ClockWidgetSettings) pref.getSettings();
			if ( clockSettings != null ) {
				SharedPreferences.Editor editor = pref.getSharedPreferences().edit();
				PreferenceFilter f = clockSettings.getPreferenceFilter();										
				// m starts at bit 0 for key font1. For example, a fontMask selecting only bits 0
				// and 2 would write font1 and font3.
				long m = 1;
				int idx = 1;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);} 
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				// bits 10 to 13 have no font key; bit 14 is font16
				m = m << 5;
				// Before this jump, m sits at bit 9 with idx 10. It moves to bit 14 with idx 16,
				// so each later bit b maps to key font(b+2), and font11 to font15 are never
				// touched.
				idx += 6;
				// Ten checks follow, covering bits 14 to 23 and keys font16 to font25.
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.putString("font"+idx, value);}
				// The single apply commits all of the puts above together, asynchronously, through
				// the SharedPreferences editor.
				editor.apply();
			}
		}
		@Override
		public void removeFont(FontPreference pref) {
			// Mirrors saveFont with the same bit-to-key mapping, but removes each selected key
			// instead of writing it.
			ClockWidgetSettings clockSettings = (ClockWidgetSettings) pref.getSettings();
			if ( clockSettings != null ) {
				SharedPreferences.Editor editor = pref.getSharedPreferences().edit();
				PreferenceFilter f = clockSettings.getPreferenceFilter();										
				long m = 1;
				int idx = 1;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				// bits 10 to 13 have no font key; bit 14 is font16
				m = m << 5;
				idx += 6;
				// As in saveFont, bits 14 to 23 map to keys font16 to font25.
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.fontMask) ) {editor.remove("font"+idx);}
				editor.apply();
			}
		}		
	}

	/**
	 * Writes or removes one color int under every "colorN" key that the filter's colorMask
	 * selects. The bits map to keys color1 to color11 and color16 to color26.
	 */
	public static class ColorPersister implements ColorPreference.ColorPreferenceListener {
		@Override
		public void saveColor(ColorPreference pref, int value) {
			ClockWidgetSettings clockSettings = (ClockWidgetSettings) pref.getSettings();
			if ( clockSettings != null ) {
				SharedPreferences.Editor editor = pref.getSharedPreferences().edit();
				PreferenceFilter f = clockSettings.getPreferenceFilter();										
				// m starts at bit 0 for key color1. Eleven checks follow, covering bits 0 to 10,
				// one more than the font mapping.
				long m = 1;
				int idx = 1;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);} 
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				// bits 11 to 13 have no color key; bit 14 is color16
				m = m << 4;
				// Before this jump, m sits at bit 10 with idx 11. It moves to bit 14 with idx 16,
				// so each later bit b maps to key color(b+2), and color12 to color15 are never
				// touched.
				idx += 5;
				// Eleven checks follow, covering bits 14 to 24 and keys color16 to color26.
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.putInt("color"+idx, value);}
				// One apply commits every putInt above as a single batch.
				editor.apply();
			}
		}
		@Override
		public void removeColor(ColorPreference pref) {
			// Mirrors saveColor with the same bit-to-key mapping, but removes each selected key
			// instead of writing it.
			ClockWidgetSettings clockSettings = (ClockWidgetSettings) pref.getSettings();
			if ( clockSettings != null ) {
				SharedPreferences.Editor editor = pref.getSharedPreferences().edit();
				PreferenceFilter f = clockSettings.getPreferenceFilter();										
				long m = 1;
				int idx = 1;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				// bits 11 to 13 have no color key; bit 14 is color16
				m = m << 4;
				idx += 5;
				// As in saveColor, bits 14 to 24 map to keys color16 to color26.
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				m = m << 1;
				idx++;
				if ( f.isSet(m & f.colorMask) ) {editor.remove("color"+idx);}
				editor.apply();
			}
		}		
	}
	
}
