/*
 * Null-tolerant emptiness checks for collections and Gson arrays, plus a reverse lookup that finds
 * a map key by its value.
 */
package de.rennemex.mlfbase.utility;

import com.google.gson.JsonArray;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Treats null as empty, so callers can skip a separate null check.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		boolean empty = true;
		if (collection == null)
			return empty;

		empty = collection.isEmpty();
		return empty;
	}

	/**
	 * A null JsonArray or one with size 0 counts as empty.
	 */
	public static boolean isEmpty(JsonArray collection) {
		boolean empty = true;
		if (collection == null || collection.size() == 0 || collection.isJsonNull()) {
			return empty;
		}

		empty = collection.size() == 0;
		return empty;
	}

	/**
	 * Returns the first key in the map's iteration order whose value matches, or null if none
	 * does. Objects.equals lets a null value match a null entry.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (Objects.equals(value, entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

}
