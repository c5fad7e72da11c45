// Stand-in for the map SDK (com.baidu.mapapi): a search result the app receives but never reads.
package com.baidu.mapapi;

public class MKSuggestionResult {
}
