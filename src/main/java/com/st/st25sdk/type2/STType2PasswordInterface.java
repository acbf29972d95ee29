package com.st.st25sdk.type2;

/**
 * Password features of ST Type 2 tags, left to the subclasses of {@link STType2Tag}.
 */
public interface STType2PasswordInterface {
}
