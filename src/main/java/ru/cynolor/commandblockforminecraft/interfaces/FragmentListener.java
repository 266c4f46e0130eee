package ru.cynolor.commandblockforminecraft.interfaces;

/**
 * Интерфейс для отправления значений на главную активность из фрагментов
 */
public interface FragmentListener {

    /** Метод для перехода на другой фрагмент
     * @param screen - код, соответствующий какому-либо фрагменту
     * @param addToBackStack - флаг, позволяющий добавлять фрагмент в стек
     * @param title - заголовок фрагмента
     * @param subtitle - подзаголовок фрагмента
     */
    void changeFragment(String screen, boolean addToBackStack, String title, String subtitle);
}
