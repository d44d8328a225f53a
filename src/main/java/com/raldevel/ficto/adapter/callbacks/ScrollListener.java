/*
 * Callback contract for reporting a change of beauty mode, of filter mode together with its name,
 * or of color, each through its own method.
 */
package com.raldevel.ficto.adapter.callbacks;

import com.raldevel.ficto.adapter.ColorAdapter;
import com.raldevel.ficto.adapter.FilterAdapter;
import com.raldevel.ficto.adapter.ModeAdapter;

public interface ScrollListener {
    void onModeChange(ModeAdapter.BeautyMode beautyModeEnum);
    void onFilterChange(FilterAdapter.FilterMode filterModeEnum, String filterName);
    void onColorChange(ColorAdapter.Color color);
}
