package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DomainDao;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementations are told apart by getCode and run through invoke.
 */
public interface ServiceAction
{
    public int getCode();

    public void invoke( DomainDao serviceLocator, Community access, String[] paramKeys, HttpServletRequest request, long itemId ) throws Exception;
}
