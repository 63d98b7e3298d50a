package com.welrelor.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * This class wraps another Throwable, and thereby integrates it into the set
 * of thowables that may be indicated via the ErrorSource interface.
 * 
 */
public class WrappedSqlException extends SQLException implements ErrorSource {

        private Throwable throwable;
        
        public WrappedSqlException(Throwable throwable) {
                this.throwable = throwable;
        }
        
        /**
         * @inheritDoc
         */
        @Override
        public String getMessage() {
                return throwable.getMessage();
        }
        
        /**
         * @inheritDoc
         */
        @Override
        public String getLocalizedMessage() {
                return throwable.getLocalizedMessage();
        }
        
        /**
         * @inheritDoc
         */
        @Override
        public String toString() {
                return throwable.toString();
        }
        
        /**
         * @inheritDoc
         */
        @Override
        public void printStackTrace() {
                throwable.printStackTrace();
        }
        
        /**
         * @inheritDoc
         */
        @Override
        public void printStackTrace(PrintStream s) {
                throwable.printStackTrace(s);
        }
        
        /**
         * @inheritDoc
         */
        @Override
        public void printStackTrace(PrintWriter s) {
                throwable.printStackTrace(s);
        }

        /**
         * @return the wrapped Throwable
         */
        public Throwable getThrowable() {
                return throwable;
        }

}
