/*
 * Starts VoiceMailActivity through Robolectric's setup lifecycle and checks that its content frame
 * holds exactly one view, inflated from the voicemail layout.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.piccell_wireless.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailActivityTest {

	@Test
	public void showsTheVoicemailLayout() {
		final VoiceMailActivity activity = Robolectric.buildActivity(VoiceMailActivity.class).setup().get();
		final ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertEquals(R.layout.voicemail, content.getChildAt(0).getSourceLayoutResId());
	}
}
