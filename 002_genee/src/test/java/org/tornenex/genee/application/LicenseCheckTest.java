package org.tornenex.genee.application;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseCheckTest {

    @Test
    public void refusesAWrongKey() {
        assertFalse(Application.isValidLicense("someone@university.edu", "0123456789abcdef0123456789abcdef"));
        assertFalse(Application.isValidLicense("someone@university.edu", ""));
        assertFalse(Application.isValidLicense("not an email", "0123456789abcdef"));
    }
}
