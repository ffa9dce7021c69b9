/*
 * One test drives MainActivity.onClick with the ids of the left and right title buttons and checks
 * that the sliding menus open, then closes them with Back. ShadowXml is installed for this test.
 * Each step is followed by settle so the menu movement finishes before its translation is
 * measured.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.mm.android.ui.slidingmenu.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The menus behind MainActivity open from its title buttons and close again with Back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class MainActivitySlidingMenuTest {
	/**
	 * A bare View that carries only the id is enough, because onClick reacts to the id of the view
	 * it gets.
	 */
	private static View button(MainActivity a, int id) {
		View v = new View(a);
		v.setId(id);
		return v;
	}

	/**
	 * Advances the main looper's clock by 500 ms, running the posted tasks that move the menu.
	 */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void titleButtonsOpenTheMenusAndBackClosesThem() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		SlidingMenu menu = a.getSlidingMenu();
		settle();
		assertFalse(menu.isMenuShowing());
		// The content's parent is the view that slides, so its translationX measures how far the
		// menu has opened.
		View content = (View) menu.getContent().getParent();
		assertEquals(0f, content.getTranslationX(), 0f);

		a.onClick(button(a, R.id.ivTitleBtnLeft));
		settle();
		assertTrue(menu.isMenuShowing());
		// the content leaves the screen width minus the behind offset (width / 8) for the left menu
		int width = menu.getWidth();
		assertTrue(width > 0);
		// For a width of 1080 the content moves 1080 - 135 = 945 px, with a 1 px tolerance.
		assertEquals(width - width / 8, content.getTranslationX(), 1f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.main).getVisibility());
		assertTrue(a.findViewById(R.id.main).isShown());

		// True means Back was consumed in closing the menu.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		settle();
		assertFalse(menu.isMenuShowing());
		assertEquals(0f, content.getTranslationX(), 0f);
		assertFalse(a.findViewById(R.id.main).isShown());

		a.onClick(button(a, R.id.ivTitleBtnRigh));
		settle();
		assertTrue(menu.isSecondaryMenuShowing());
		// The right menu moves the content the same distance the other way, so 1080 wide gives
		// -945.
		assertEquals(-(width - width / 8), content.getTranslationX(), 1f);
		assertTrue(a.findViewById(R.id.main_right_fragment).isShown());
	}
}
