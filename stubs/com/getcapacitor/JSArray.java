// Stand-in for the Capacitor host: a JSON array handed to the web layer.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
