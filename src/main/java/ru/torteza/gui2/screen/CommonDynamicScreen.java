package ru.torteza.gui2.screen;

import java.util.Map;

/**
 * A screen whose shown data can be changed while it is open (for example the sum result under
 * "sum-result").
 */
public interface CommonDynamicScreen extends CommonScreen {

    public void updateData(Map<String, Object> data);
}
