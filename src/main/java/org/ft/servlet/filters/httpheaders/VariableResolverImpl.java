package org.ft.servlet.filters.httpheaders;

import java.util.Date;

import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.VariableResolver;

public class VariableResolverImpl implements VariableResolver
{
    private static final String VARIABLE_NOW = "now";
    
    public Object resolveVariable( String variable ) throws ELException
    {
        if ( VARIABLE_NOW.equals( variable ) )
        {
            return new Date();
        }
        
        return null;
    }

}
