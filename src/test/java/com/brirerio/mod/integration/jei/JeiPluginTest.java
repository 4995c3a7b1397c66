package com.brirerio.mod.integration.jei;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirerio.mod.TestGame;

import org.junit.jupiter.api.Test;

/** J64: the JEI plugin registers its categories, recipes, catalysts and subtype interpreters. */
class JeiPluginTest {
    @Test
    void pluginRegistersCategoriesAndRecipes() {
        String out = TestGame.text("viewers");
        assertTrue(out.matches("(?s).*JEI plugin medieval-machinery:\\w+: 2 categories, [1-9]\\d+ recipes, 1 catalysts, [1-9]\\d* subtype interpreters.*"), out);
    }
}
