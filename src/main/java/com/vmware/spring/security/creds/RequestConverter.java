/*
 * Pairs one exact request class with a function that builds an Authentication from it. convert
 * returns null for any other class, which lets callers try converters in turn.
 */
package com.vmware.spring.security.creds;

import com.vmware.spring.security.AuthenticationRequest;

import java.util.function.Function;

import org.springframework.security.core.Authentication;

public class RequestConverter<T> {

    public final Class<T> cls;
    public final Function<T, Authentication> converter;

    public RequestConverter(Class<T> cls, Function<T, Authentication> converter) {
        this.cls = cls;
        this.converter = converter;
    }

    @SuppressWarnings("unchecked")
    public Authentication convert(AuthenticationRequest payload) {
        // Uses exact class equality, not instanceof, so a subclass of cls also returns null.
        if (!payload.getClass().equals(cls)) {
            return null;
        }
        // The unchecked cast holds because the class equality was checked above.
        return converter.apply((T) payload);
    }

    public static <T> RequestConverter<T> requestConverter(Class<T> cls, Function<T, Authentication> converter) {
        return new RequestConverter<>(cls, converter);
    }

}
