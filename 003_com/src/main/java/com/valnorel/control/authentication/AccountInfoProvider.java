package com.valnorel.control.authentication;

/**
 * Базовый интерфейс для источников данных о пользователях.
 */
public interface AccountInfoProvider extends BaseProvider {

    /** @return the AccountInfo object of an user or null. */
    AccountInfo getAccount(String userName, String domain) throws Exception;

}
