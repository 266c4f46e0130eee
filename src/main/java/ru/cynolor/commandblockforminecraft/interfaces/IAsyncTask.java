/*
 * Callback for loading RSS entries, plus a separate connection-related signal.
 */
package ru.cynolor.commandblockforminecraft.interfaces;

import java.util.List;

import ru.cynolor.commandblockforminecraft.models.rss.RSSEntry;

public interface IAsyncTask {

    void onLoadFinished(List<RSSEntry> result);

    void onConnectionInternet();
}
