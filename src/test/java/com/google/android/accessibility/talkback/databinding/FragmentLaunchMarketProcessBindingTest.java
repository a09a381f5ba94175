package com.google.android.accessibility.talkback.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.EditText;

import app.resources.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the binding needs none of the app's start
public class FragmentLaunchMarketProcessBindingTest {
    @Test
    public void inflatesItsLayoutAndFindsTheViewByTheNumberTheCodeGives() {
        FragmentLaunchMarketProcessBinding binding = FragmentLaunchMarketProcessBinding.inflate(
                LayoutInflater.from(RuntimeEnvironment.getApplication()), null, false);
        EditText field = binding.getRoot().findViewById(ResourceIds.id_2131296367);
        assertSame(binding.marketProcessInputField, field);
        assertEquals(2131296367, ResourceIds.market_process_input_field);
    }
}
