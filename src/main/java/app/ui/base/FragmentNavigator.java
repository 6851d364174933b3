package app.ui.base;

import androidx.fragment.app.Fragment;

/**
 * Builder-style navigator. The setters return this so they can be chained before commit, which
 * validates and submits the transaction.
 */
public interface FragmentNavigator {

    /**
     * Задать фрагмент для перехода
     */
    FragmentNavigator setFragment(Fragment fragment);

    /**
     * Вернуть предыдущий фрагмент
     *
     * @throws NavigationException - если нельзя удалить фрагмент из стека
     */
    void goBack() throws NavigationException;

    /**
     * Вернуться до фрагмента с указанным именем в BackStack
     */
    void goBackTo(String backStackName) throws NavigationException;
    /**
     * Имя фрагмента в стеке
     */
    FragmentNavigator setBackStackName(String backStackName);

    /**
     * Совершить переход
     *
     * @throws NavigationException - если не задан фрагмент для перехода
     */
    void commit() throws NavigationException;
}
