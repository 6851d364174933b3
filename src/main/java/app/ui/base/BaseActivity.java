package app.ui.base;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.luda.farmcam.R;

/**
 * Hosts fragments in getContainerId() and sets up a toolbar with a separate title view. Subclasses
 * can change layout and ids through the overridable getters.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * This is the simple name of the runtime subclass and serves as the log tag.
     */
    public final String tag = getClass().getSimpleName();

    /**
     * Navigator implementation
     */
    protected class NavigatorImpl implements FragmentNavigator {

        /**
         * createNavigator builds a new instance on every call, so builder state is never shared
         * between navigations.
         */
        public NavigatorImpl() {}

        private Fragment fragment = null;
        private String   fragmentTag = "";
        private boolean  replace = false;
        private boolean  addToBackStack = false;
        private boolean  clearBackStack = false;
        private String   backStackName = null;

        /**
         * A value of 0 or below skips animations. 1 sets only enter and exit. Anything above 1
         * also sets the pop animations.
         */
        private int transitionMode = 0;
        private int[] enterExitAnims = new int[2];
        private int[] popAnims = new int[2];

        @Override
        public FragmentNavigator setFragment(Fragment fragment) {
            if (fragment != null) {
                // The tag is the fragment's simple class name, so two fragments of the same class
                // get the same tag. Passing null keeps the previous tag.
                fragmentTag = fragment.getClass().getSimpleName();
            }
            this.fragment = fragment;
            return this;
        }

        @Override
        public FragmentNavigator setBackStackName(String backStackName) {
            // Naming an entry also turns on addToBackStack, even when the name is null.
            this.addToBackStack = true;
            this.backStackName = backStackName;
            return this;
        }

        @Override
        public void goBack() throws NavigationException {
            // An empty stack is reported as StackIsEmpty, so callers can fall back to the
            // activity's default back behaviour.
            if (BaseActivity.this.fragmentManager.getBackStackEntryCount() <= 0) {
                throw new NavigationException(ErrorCode.StackIsEmpty);
            }
            BaseActivity.this.fragmentManager.popBackStack();
        }

@Override
public void commit() throws NavigationException
	{
		/* Проверка на фрагмент навигации */
		if (this.fragment == null) {
			// This check runs before beginTransaction, so no transaction is opened without a
			// fragment.
			throw new NavigationException(ErrorCode.FragmentIsNull);
		}

		/* Вызов транзакции */FragmentTransaction transaction = BaseActivity.this.fragmentManager.beginTransaction();

		/* Очистка стэка */
		if (this.clearBackStack) {
			// The entry count is read once, before the loop starts popping entries by id.
			int backStackCount = BaseActivity.this.fragmentManager.getBackStackEntryCount();

			/* Обработка стэка */
			for (int i = 0; i < backStackCount; i++) {

				/* Получение ID BackStack'а */
				int backStackId = BaseActivity.this.fragmentManager.getBackStackEntryAt(i).getId();
				/* Удаление BackStack'а */
				BaseActivity.this.fragmentManager.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		/* Добавление в стек */
		if (this.addToBackStack) {
			// The entry is recorded under backStackName, which goBackTo can later pop to.
			transaction.addToBackStack(this.backStackName);
		}

		/* Добавление transition */
		if (this.transitionMode > 0) {

			/* Добавление анимации для входящего и исходящего */
			if (this.transitionMode == 1) {
				// Mode 1 passes only enter and exit animations, so popping runs without custom
				// animations.
				transaction.setCustomAnimations(
						this.enterExitAnims[0],
						this.enterExitAnims[1]);
			} else {
				// Every mode above 1 passes both pairs. The arrays default to zeros.
				transaction.setCustomAnimations(
						this.enterExitAnims[0], // Напр.: R.animator.slide_in_left
						this.enterExitAnims[1], // Напр.: R.animator.slide_out_left
						this.popAnims[0],  // Напр.: R.animator.slide_in_right
						this.popAnims[1]); // Напр.: R.animator.slide_out_right
			}
		}

		/* Замена или добавление фрагмента */
		if (this.replace) {
			// The two branches differ only in the transaction call. The container id and tag are
			// the same in both.
			transaction.replace(
					BaseActivity.this.getContainerId(),
					this.fragment,
					this.fragmentTag);
			transaction.commit(); // <-- Submit

		} else {
			transaction.add(
					BaseActivity.this.getContainerId(),
					this.fragment,
					this.fragmentTag);
			transaction.commit(); // <-- Submit
		}
	}

@Override
public void goBackTo(String backStackName) throws NavigationException
	{
		// Only an empty stack throws here. A name that is not in the stack is not checked.
		if (BaseActivity.this.fragmentManager.getBackStackEntryCount() <= 0) {
			throw new NavigationException(ErrorCode.StackIsEmpty);
		}

		BaseActivity.this.fragmentManager.popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}

    /**
     * This is assigned in onCreate, so any navigator use before onCreate would dereference null.
     */
    private FragmentManager fragmentManager;

    private Toolbar toolbar = null;
    private TextView titleView = null;

    /**
     * When this is false, onBackPressed returns at once and the keyboard is not hidden either.
     */
    private boolean backPressEnabled = true;

    /**
     * Методы жизненного цикла Activity
     * <p/>
     * 1. <p>{@link #onCreate} <- {@link #getLayoutId()}</p>
     * {@link #setupToolbar()}
     * <p/>
     * 2. <p>{@link BaseFragment#setToolbarTitleMode(boolean)}<br/>{@link BaseFragment#setHomeEnabled(boolean)}</p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. setContentView must come before setupToolbar so findViewById can find
        // the toolbar, and fragmentManager must be set before any navigator is used.
        super.onCreate(savedInstanceState);

        /* Контент-вью */
        setContentView(getLayoutId());

        /* Фрагмент менеджер для работы с фрагментами */
        this.fragmentManager = getSupportFragmentManager();
        /* Настройка toolbar в Activity */
        setupToolbar();
    }

    /* ****************************************************************************************** */

    protected int getLayoutId() {
        // A subclass that overrides the layout must still provide views with the toolbar, title
        // and container ids.
        return R.layout.activity_base;
    }
    protected int getToolbarId() {
        return ViewIds.main_bar;
    }
    protected int getTitleId() {
        return ViewIds.main_bar_title;
    }
    protected int getContainerId() {
        return ViewIds.main_container;
    }

    /* ****************************************************************************************** */

    protected Fragment getCurrentFragment() {
        // Returns null when the container holds no fragment.
        return fragmentManager.findFragmentById(getContainerId());
    }

    /**
     * Установить тайтл для тулбара.
     * Для {@link BaseFragment} вызывается при настройке тулбара,
     * в остальных случаях надо вызвать метод вручную.
     *
     * @param textId Идентификатор строки.
     */
    public void setTitleText(@StringRes int textId) {
        // titleView stays null until setupToolbar has run, so earlier calls do nothing.
        if (titleView != null) {
            titleView.setText(textId);
        }
    }

    /* ****************************************************************************************** */

    /**
     * Спрятать клавиатуру от текущего фокуса
     */
    protected void hideKeyboardFromFocus() {
        // getCurrentFocus may return null. hideKeyboard ignores that case.
        hideKeyboard(getCurrentFocus());
    }

    protected void hideKeyboard(View view) {
        if (view == null) return;

        ((InputMethodManager)getSystemService(android.app.Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /* ****************************************************************************************** */
    /*                                            Навигация                                       */
    /* ****************************************************************************************** */

    /**
     * Обрабатываем переход назад
     * 1. Если текущий фрагмент реализует интерфейс {@link BackPressHandler},
     * то он сам решает, обрабатывать ли нажатие клавиши назад.
     * Если обработчик вернул true, то делаем попытку перехода
     * <p/>
     * 2. Если ничего не подходит, то вызываем поведение системы по-умолчанию
     */
    @Override
    public void onBackPressed() {
        /* Если отключена возможность нажатия */
        if (!backPressEnabled) return;

        // A null fragment fails the instanceof test below and takes the system default branch.
        Fragment fragment = getCurrentFragment();

        if (fragment instanceof BackPressHandler) {
            BackPressHandler handler = (BackPressHandler) fragment;

            // A false result means the fragment handled the press, so nothing further happens
            // here.
            if (handler.consumeBackPress()) {
                try {
                    // Each press builds a new navigator.
                    createNavigator().goBack();

                } catch (NavigationException e) {
                    // Only StackIsEmpty falls back to the system default. Other codes are dropped.
                    if (e.hasCode(ErrorCode.StackIsEmpty)) {
                        Log.d(tag, e.getMessage());
                        /* Поведение системы по-умолчанию */
                        super.onBackPressed();
                    }
                }
            }

        } else {
            /* Поведение системы по-умолчанию */
            super.onBackPressed();
        }

        // This runs on every path except the early return for disabled back press.
        hideKeyboardFromFocus();
    }

    /**
     * {@link FragmentNavigator}
     */
    public FragmentNavigator createNavigator() {
        // Returns a new navigator on each call, BaseFragment.getNavigator included.
        return new NavigatorImpl();
    }

    /**
     * Настройка toolbar в Activity
     */
    private void setupToolbar() {
        /* Получаем Toolbar из вью */
        this.toolbar = findViewById(getToolbarId());

        /* Устанавливаем Toolbar как ActionBar */
        setSupportActionBar(this.toolbar);

        /* Получаем поле с текстом */
        this.titleView = findViewById(getTitleId());
        // Copies the toolbar's own title into the custom title view. The layout must contain
        // getTitleId(), or this throws NullPointerException.
        this.titleView.setText(this.toolbar.getTitle());

        /* Переопределяем обработчик для иконки aka стрелка */
        this.toolbar.setNavigationOnClickListener(__ -> onBackPressed());

        /* Получаем и настраиваем actionbar */
        ActionBar actionBar = getSupportActionBar();

        // When there is no support action bar, its configuration is skipped.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.hide();
        }
    }
}
