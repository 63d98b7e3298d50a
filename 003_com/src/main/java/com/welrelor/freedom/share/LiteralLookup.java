package com.welrelor.freedom.share;

import com.welrelor.data.RecordLoader;
import com.welrelor.freedom.sql.PagedStatementBase;

/**
 * Statement with literal text
 *
 *
 */
public class LiteralLookup extends PagedStatementBase{

    private String text;

    /**
     * Create statement instance
     * @param text statement text
     */
    public LiteralLookup(String text){
        this.text=text;
    }

    /**
     * Get SQL text
     * @return query
     */
    @Override
    protected String buildSql() throws Exception {
        return text;
    }

    /**
     * Initialize loader
     * @return loader
     */
    @Override
    protected RecordLoader getMapper() throws Exception {
        return ObjectFactory.getInstance();
    }
}
