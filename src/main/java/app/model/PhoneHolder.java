/*
 * Wraps a single phone number and returns an empty string when it is missing.
 */
package app.model;

import app.util.TextHelper;

public class PhoneHolder
{

    public String phone;

    public String getPhone()
    {
        return TextHelper.orEmpty(phone);
    }
}
