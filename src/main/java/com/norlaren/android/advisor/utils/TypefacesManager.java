/*
 * Loads a font from the assets path fonts/<name>.ttf and keeps it in a map keyed by name. Later
 * requests for the same name on the same instance reuse the loaded Typeface.
 */
package com.norlaren.android.advisor.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
* Quick support for Typeface caching
*/
public class TypefacesManager {
      private Map<String, Typeface> mCache = new HashMap<String, Typeface>();
      public Typeface get(Context context, String name)
      { 
              // On a cache miss, for example name "Roboto", the font is read from
              // "fonts/Roboto.ttf" and stored under "Roboto".
              Typeface typeface = mCache.get(name); 
              if (typeface == null)
              {
                      typeface = Typeface.createFromAsset(
                              context.getAssets(),
                              "fonts/" + name + ".ttf"
                      );
   
                      mCache.put(name, typeface); } 
                      return typeface; 
               } 
}
