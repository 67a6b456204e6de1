/*
 * Pairs a string key with a map of values; both references are set once.
 */
package app.im.utils;

import java.util.HashMap;

final class KeyValueHolder {
    final String key;
    final HashMap values;

    KeyValueHolder(String key, HashMap values){
        this.key = key;
        this.values = values;
    }
}
