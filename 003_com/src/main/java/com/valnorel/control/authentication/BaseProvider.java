package com.valnorel.control.authentication;

import java.util.Properties;

/**
 * Базовый интерфейс для провайдеров аутентификации.
 */
public interface BaseProvider {

    /**
     * Initializes the provider from the given properties.
     */
    void init(Properties props) throws Exception;

    /**
     * Shutdowns the provider.
     */
    void shutdown() throws Exception;

}
