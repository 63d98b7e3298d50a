package com.welrelor.freedom.session;
