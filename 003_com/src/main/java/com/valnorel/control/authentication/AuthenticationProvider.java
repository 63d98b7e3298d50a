package com.valnorel.control.authentication;

/**
 * Базовый интерфейс для провайдеров проверки паролей.
 */
public interface AuthenticationProvider extends BaseProvider {

    /** @return true if password is valid, false if password is not valid or authentication unable. */
    boolean authenticate(String userName, String domain, String password) throws Exception;
}
