/*
 * Stand-in for JIDE's commercial com.jidesoft.grid.GridResource (not in jide-oss): the resource
 * bundle with the texts the project reads (the quick filter's case menu items).
 */
package com.jidesoft.grid;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public class GridResource {

    private static final ResourceBundle BUNDLE = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][]{
                    {"Filter.caseSensitive.text", "Case Sensitive"},
                    {"Filter.caseInsensitive.text", "Case Insensitive"},
            };
        }
    };

    private GridResource() {
    }

    public static ResourceBundle getResourceBundle(Locale locale) {
        return BUNDLE;
    }
}
