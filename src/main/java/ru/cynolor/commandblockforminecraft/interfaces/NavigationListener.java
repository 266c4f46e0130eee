/*
 * Requests navigation to a named screen, optionally recording it in the back stack.
 */
package ru.cynolor.commandblockforminecraft.interfaces;

public interface NavigationListener {

    void openScreen(String screenName, boolean addToBackStack);

}
