package app.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Реализация базового фрагмента.
 * <p>
 * <strong>Методы жизненного цикла Fragment'a</strong>
 * <p>
 * 1. <p>{@link #onActivityCreated(Bundle)} -> {@link #isHomeEnabled()} -> {@link #setHomeEnabled(boolean)} <br/>
 * {@link #isToolbarTitleEnabled()} -> {@link #setToolbarTitleMode(boolean)}</p>
 * <p>
 * 2. <p>{@link #onCreateView} -> {@link #getLayoutId()}</p>
 * <p><br/><p/>
 */
public abstract class BaseFragment extends Fragment implements BackPressHandler {

    /**
     * This is the runtime subclass name, used as the log tag.
     */
    public final String tag = getClass().getSimpleName();

    /* ****************************************************************************************** */

    /**
     * Вызывается при подключении Fragment'а к Activity.
     * {@inheritDoc}
     *
     * @param context Контекст.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /* ****************************************************************************************** */

    /**
     * Методы жизненного цикла.
     * Настройка тулбара и меню.
     *
     * @param savedInstanceState Сохранённый инстанс.
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs the toolbar configuration below after the superclass call.
        super.onActivityCreated(savedInstanceState);
        /*
         Включение/отключение элементов Toolbar
        */
        try {
            //
            // Конфигурация тулбара
            //
            setToolbarTitleMode(isToolbarTitleEnabled());
            // All three steps share one try, so a failure in setToolbarTitleMode also skips this
            // step and the menu step.
            setHomeEnabled(isHomeEnabled());
            setHasOptionsMenu(getMenuId() != 0);

        } catch (NavigationException e) {
            // Configuration failures are only printed, and the fragment carries on without them.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* ****************************************************************************************** */

    /**
     * Включить/выключить кнопку "Домой" в тулбаре.
     *
     * @param enabled Состояние кнопки "Домой".
     */
    protected void setHomeEnabled(boolean enabled) throws NavigationException {
        // A null from getActivity() is reported as ActivityIsNull.
        if (this.getActivity() == null) {
            throw new NavigationException(ErrorCode.ActivityIsNull);
        }

        // A host that is not an AppCompatActivity throws ClassCastException here, not
        // NavigationException.
        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();

        if (actionBar == null) {
            throw new NavigationException(ErrorCode.ActionBarIsNull);
        }

        actionBar.setHomeButtonEnabled(enabled);
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * Включить/выключить варианты toolbar'а
     *
     * @param enabled true - общий режим
     *                false - отобразить кастомный тайтл
     */
    protected void setToolbarTitleMode(boolean enabled) throws NavigationException {
        if (this.getActivity() == null) {
            throw new NavigationException(ErrorCode.ActivityIsNull);
        }

        // This requires a BaseActivity host. Any other host throws ClassCastException, because
        // only getNavigator checks the type.
        BaseActivity activity = (BaseActivity) this.getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null) {
            throw new NavigationException(ErrorCode.ActionBarIsNull);
        }

        // When enabled, getTitleId() is applied both to the action bar and to the activity's
        // custom title view, so it must be a valid string resource.
        if (enabled) {
            actionBar.show();
            actionBar.setTitle(getTitleId());
            activity.setTitleText(getTitleId());
        } else {
            actionBar.hide();
        }
    }

    /* ****************************************************************************************** */

    /**
     * Переход к предыдущему экрану.
     * <p>
     * Убирает из BackStack текущий фрагмент.
     * Если стек пуст, вызывает обработчик нажатия кнопки назад у Activity.
     */
    protected void goBack() {
        // Pops the current entry. If the stack is empty, the host activity handles the back press.
        try {
            getNavigator().goBack();

        } catch (NavigationException e) {
            // Every code is logged, but only StackIsEmpty is acted on.
            Log.d(tag, e.getMessage());

            // ActivityIsNull and ActivityIsIllegal stop here without any navigation.
            if (e.hasCode(ErrorCode.StackIsEmpty)) {
                // The activity's onBackPressed calls super directly on an empty stack, so this
                // does not loop back into goBack.
                if (getActivity() != null) { getActivity().onBackPressed(); }
            }
        }
    }

    /* ****************************************************************************************** */

    /**
     * Возвращает {@link FragmentNavigator}.
     *
     * @return Навигатор фрагментов, типизированный {@link FragmentNavigator}.
     */
    @NonNull
    protected FragmentNavigator getNavigator() throws NavigationException {
        // A new navigator for each call, so no fragment, back-stack name or flag is carried over
        // from an earlier navigation.
        if (getActivity() == null) throw new NavigationException(ErrorCode.ActivityIsNull);
        // Only a BaseActivity can supply a navigator. Any other host is reported as
        // ActivityIsIllegal.
        if (!(getActivity() instanceof BaseActivity)) throw new NavigationException(ErrorCode.ActivityIsIllegal);

        return ((BaseActivity) getActivity()).createNavigator();
    }

    /* ****************************************************************************************** */

    /**
     * Возвращает константу, хранящую идентификатор разметки.
     *
     * @return Идентификатор разметки.
     */
    @LayoutRes
    public abstract int getLayoutId();

    /**
     * Создание.
     *
     * @param inflater           Инфлейтер.
     * @param container          Контейнер.
     * @param savedInstanceState Сохранённый инстанс.
     * @return Контент-вью.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false avoids attaching the view twice, because the fragment manager adds the
        // returned view to the container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /* ****************************************************************************************** */

    /**
     * Menu
     * <p>
     */
    /**
     * Задать идентификатор разметки для меню.
     *
     * @return id или 0
     */
    public int getMenuId() {
        // 0 means no menu. The toolbar setup and onCreateOptionsMenu both test for it.
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items from the host or an earlier fragment from staying on screen.
        menu.clear();

        if (getMenuId() != 0) {
            inflater.inflate(getMenuId(), menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /* ****************************************************************************************** */

    /**
     * Включена ли кнопка "Домой" в тулбаре.
     *
     * @return Состояние отображения.
     */
    public boolean isHomeEnabled() {
        // By default the home button is hidden.
        return false;
    }

    /**
     * Отображается ли тулбар с заголовком из {@link #getTitleId()}.
     *
     * @return Кастомный тулбар || нет.
     */
    public boolean isToolbarTitleEnabled() {
        // By default the toolbar is left in the state set when the activity created it.
        return false;
    }

    /**
     * Возвращает идентификатор строкового ресурса заголовка.
     *
     * @return Идентификатор строки заголовка.
     */
    @StringRes
    public abstract int getTitleId();

    /* ****************************************************************************************** */

    /**
     * Обработчик нажатия на кнопку назад.
     * Переопределяется в потомках.
     *
     * @return true по-умолчанию.
     */
    @Override
    public boolean consumeBackPress() {
        // The default true means every back press pops the back stack until it is empty.
        return true;
    }
}
