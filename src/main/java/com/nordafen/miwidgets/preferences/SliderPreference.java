/*
 * Maps a stored float to a SeekBar with 1000 steps and back, either linearly or through the
 * mapper, and persists the value only when the user lets go of the slider. The summary picks one
 * of the given strings by the value's position in the range, so the slider and the text share the
 * same position arithmetic.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetScaleMapper;

/**
 * A float between min and max on a slider, linear or through a WidgetScaleMapper; the summary
 * names the value's place in the range.
 */
public class SliderPreference extends Preference {

    /**
     * Positions 0 to 1 are scaled to progress 0 to 1000.
     */
    private static final int STEPS = 1000;

    private final float min;
    private final float max;
    private final WidgetScaleMapper mapper;
    private final String[] summaries;
    /**
     * Held in memory and written with persistFloat; setValue changes it without persisting it.
     */
    private float value;

    /**
     * @param unused no meaning
     * @param mapper null for a linear slider
     */
    public SliderPreference(Context context, boolean unused, float min, float max, WidgetScaleMapper mapper, int summariesResId) {
        super(context);
        this.min = min;
        this.max = max;
        this.mapper = mapper;
        summaries = context.getResources().getStringArray(summariesResId);
    }

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
        min = a.getFloat(R.styleable.SliderPreference_minValue, 0);
        max = a.getFloat(R.styleable.SliderPreference_maxValue, 1);
        summaries = context.getResources().getStringArray(a.getResourceId(R.styleable.SliderPreference_summaries, 0));
        a.recycle();
        mapper = null;
    }

    public void setValue(float value) {
        this.value = value;
    }

    private float toPosition(float v) {
        // Linear position, e.g. min 0.5, max 2 and v 1.25 give (1.25 - 0.5) / 1.5 = 0.5. min and
        // max must differ.
        return mapper != null ? mapper.toPosition(v, min, max) : (v - min) / (max - min);
    }

    private float toValue(float position) {
        // The inverse of toPosition, e.g. position 0.5 with min 0.5 and max 2 gives 1.25.
        return mapper != null ? mapper.toValue(position, min, max) : min + position * (max - min);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A persisted float wins. Otherwise the declared default is used, or the current value
        // when no default is declared.
        value = getPersistedFloat(defaultValue == null ? value : (Float) defaultValue);
    }

    @Override
    public CharSequence getSummary() {
        // The position picks an entry evenly: with 5 summaries, position 0.5 gives round(0.5 * 4)
        // = 2, the middle entry. The value must lie within min to max so that the index stays
        // inside the array.
        return summaries[Math.round(toPosition(value) * (summaries.length - 1))];
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar slider = (SeekBar) holder.findViewById(R.id.slider);
        slider.setMax(STEPS);
        // E.g. position 0.5 sets progress 500.
        slider.setProgress(Math.round(toPosition(value) * STEPS));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Read and stored only on release, so a drag writes once rather than at every
                // step. E.g. progress 250 on a linear 0 to 2 slider stores 0.5.
                float v = toValue((float) seekBar.getProgress() / STEPS);
                value = v;
                persistFloat(v);
                notifyChanged();
            }
        });
    }
}
