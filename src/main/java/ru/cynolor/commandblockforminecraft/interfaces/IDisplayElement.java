/*
 * Single action for anything that can be shown: display the element.
 */
package ru.cynolor.commandblockforminecraft.interfaces;

public interface IDisplayElement {

    /**
     * Отобразить элемент
     */
    void displayElement();
}
