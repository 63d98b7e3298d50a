package com.valnorel.servlets;

import com.welrelor.freedom.web.SessionRegistry;

public class ValnoRelSessionManager extends SessionRegistry {

}
