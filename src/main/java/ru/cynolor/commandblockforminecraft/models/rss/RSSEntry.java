package ru.cynolor.commandblockforminecraft.models.rss;

/**
 * One entry of an RSS feed, as handed to IAsyncTask.
 */
public class RSSEntry {
}
