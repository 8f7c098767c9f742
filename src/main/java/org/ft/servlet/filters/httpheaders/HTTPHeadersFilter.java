package org.ft.servlet.filters.httpheaders;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

import org.apache.commons.el.ExpressionEvaluatorImpl;

public class HTTPHeadersFilter implements Filter
{
    private static final String PARAM_NEGATIVE_MAPPING = "negativeMapping";

    private final ExpressionEvaluator expressionEvaluator;    
    private final VariableResolver variableResolver;
    private FilterConfig config;
    private Pattern negativeMappingPattern;
        
    public HTTPHeadersFilter()
    {
        expressionEvaluator = new ExpressionEvaluatorImpl();
        variableResolver = new VariableResolverImpl();
    }
    
    public void init( FilterConfig config ) throws ServletException
    {
        this.config = config;  
        
        final String negativeMappingString = config.getInitParameter( PARAM_NEGATIVE_MAPPING );
        
        if ( negativeMappingString != null )
        {
            negativeMappingPattern = Pattern.compile( negativeMappingString );
        }
    }
    
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        // Requests whose URI matches the negative mapping pass through without added headers
        if ( negativeMappingPattern != null )
        {
            final HttpServletRequest httpRequest = (HttpServletRequest) request;
            final String uri = httpRequest.getRequestURI();
            final Matcher m = negativeMappingPattern.matcher( uri );
            final boolean matches = m.matches();
            
            if ( matches )
            {
                chain.doFilter( request, response );
                
                return;
            }
        }
        
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        final Enumeration headerNames = config.getInitParameterNames();
        
        while ( headerNames.hasMoreElements() )
        {
            final String headerName = (String) headerNames.nextElement();
            
            if ( PARAM_NEGATIVE_MAPPING.equals( headerName ) )
            {
                continue;
            }
                        
            final String headerExpression = config.getInitParameter( headerName );
            final Object headerValue;
            
            try
            {
                headerValue = expressionEvaluator.evaluate( headerExpression, Object.class, variableResolver , null );
            }
            catch ( ELException e )
            {
                throw new ServletException( "Error evaluating header expression: " + headerExpression, e );
            }
            
            if ( headerValue == null )
            {
                continue;
            }
                 
            if ( headerValue instanceof String )
            {
                httpResponse.setHeader( headerName, (String) headerValue );
                
                continue;
            }
            
            if ( headerValue instanceof Integer )
            {
                httpResponse.setIntHeader( headerName, ((Integer) headerValue).intValue() );
                
                continue;
            }
            
            if ( headerValue instanceof Date )
            {
                final long date = ((Date) headerValue).getTime();
                httpResponse.setDateHeader( headerName, date );
                
                continue;
            }
            
            if ( headerValue instanceof Long )
            {
                final long date = ((Long) headerValue).longValue();
                httpResponse.setDateHeader( headerName, date );
                
                continue;
            }
            
            final String stringValue = headerValue.toString();
            httpResponse.setHeader( headerName, stringValue );
       }
        
        chain.doFilter( request, response );
    }

    public void destroy()
    {
        config = null;
    }

}
