/*
 * Insertion-ordered map of string keys to RarEntryInfo values.
 */
package com.tencent.archiver.rar.cache;

import java.util.LinkedHashMap;

final class EntryMap extends LinkedHashMap<String, RarEntryInfo> {
	EntryMap(RarArchive archive) {
	}
}
