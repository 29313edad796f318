package PrivoRa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AS4Client component which forwards its events to a delegate listener.
 */
public class AS4ClientAdapter extends ComponentBase {
    /**
	 * The delegate which receives the forwarded events, if any.
	 */
    private ResponseListener delegate = null;

    /**
	 * The name of the file to which data should be posted, if any.
	 */
    private String postToFile = null;

    /**
	 * Flag indicating whether headers are included.
	 */
    private boolean includeHeaders = true;

    /**
	 * The message headers.
	 */
    private String messageHeaders = null;

    /**
	 * Name of the file from which the response is loaded.
	 */
    private String responseFile = null;

    /**
	 * The response headers; read from the response file when not set.
	 */
    private String responseHeaders = null;

    /**
	 * Creates the component.
	 *
	 * @param client The client object; used as the delegate when it is a ResponseListener.
	 * @param cons Passed on to the base component.
	 */
    public AS4ClientAdapter( Object client, Object cons ) {
        super( "AS4Client", client, cons );
        // Events are forwarded only when the client implements ResponseListener. Otherwise the
        // fire methods below reach only the base class, or nothing at all.
        if ( client instanceof ResponseListener ) {
            delegate = (ResponseListener)client;
        }
    }

    @Override
    protected OperationResult createOperation( QueryInfo queryInfo, QuerySource from, int outputColsMode, int sessionMode ) {
        // The operation is also kept in currentOperation for later use by the component.
        currentOperation = super.createOperation( queryInfo, from, outputColsMode, sessionMode );
        return currentOperation;
    }

    /**
	 * Clears the current headers and body and processes the response data.
	 */
    private void loadResponseFile() {
        // delete existing headers and body
        clearHeaders();
        clearBody();

        // load the response data
        processResponseData( getResponseData() );
    }

    @Override
    protected String config( ConfigParam param ) throws ComponentException {
        // A get returns the current value as a string, and a set returns "". Unrecognized names
        // fall through to super.config.
        if ( param.isNamed( "AuthScheme" ) ) {
            if ( param.isGet() ) {
                return getAuthScheme() + "";
            }
            setAuthScheme( param.intValue() );
            return "";
        } else if ( param.isNamed( "User" ) ) {
            if ( param.isGet() ) {
                // Concatenating with "" turns a null user or password into the text "null".
                return getUser() + "";
            }
            setUser( param.stringValue() );
            return "";
        } else if ( param.isNamed( "Password" ) ) {
            if ( param.isGet() ) {
                return getPassword() + "";
            }
            setPassword( param.stringValue() );
            return "";
        } else if ( param.isNamed( "PostToFile" ) ) {
            if ( param.isGet() ) {
                // Returned as stored, so this may be null when never set.
                return postToFile;
            }
            postToFile = param.stringValue();
            return "";
        } else if ( param.isNamed( "IncludeHeaders" ) ) {
            if ( param.isGet() ) {
                return includeHeaders ? "True" : "False";
            }
            includeHeaders = param.booleanValue();
            return "";
        } else if ( param.isNamed( "MessageHeaders" ) ) {
            if ( param.isGet() ) {
                return messageHeaders;
            }
            messageHeaders = param.stringValue();
            return "";
        } else if ( param.isNamed( "ResponseHeaders" ) ) {
            if ( param.isGet() ) {
                return responseHeaders;
            }
            responseHeaders = param.stringValue();
            return "";
        } else if ( param.isNamed( "ResponseFile" ) ) {
            if ( param.isGet() ) {
                return responseFile;
            }

            // read the response from the response file
            InputStream reader = null;
            // The name is stored before the file is opened, so it keeps the new value even if
            // opening fails.
            responseFile = param.stringValue();
            try {
                reader = new FileInputStream( responseFile );

                // consume the header lines when no headers were set
                String line;
                // Header lines are read only when no response headers were set beforehand. Reading
                // stops at the first empty line or when no more data is available, and each kept
                // line gets CRLF appended.
                if ( StringUtils.isEmpty( responseHeaders ) ) {
                    responseHeaders = "";
                    do {
                        line = readLine( reader );
                        if ( line.length() > 0 ) {
                            responseHeaders += line;
                            responseHeaders += "\r\n";
                        }
                    } while ( line.length() > 0 && reader.available() > 0 );
                }
                // Headers are parsed whether they were read from the file or set earlier.
                parseResponseHeaders( responseHeaders );

                // the rest of the stream is the body
                responseStream = reader;
                loadResponseFile();
            } catch ( Exception e ) {
                // Any failure, including a missing file, is wrapped as a ComponentException.
                throw new ComponentException( e );
            } finally {
                try {
                    if ( reader != null ) {
                        reader.close();
                    }
                } catch ( IOException e ) {
                    // ignore
                }
            }
            return "";
        }
        return super.config( param );
    }

    @Override
    protected void beginRequest() {
        super.beginRequest();
    }

    @Override
    protected void endRequest() {
        super.endRequest();
    }

    @Override
    public void fireAttribute( String key, String value ) {
        // Attributes reach the base class before the delegate, while text and binary fields reach
        // the delegate first.
        super.fireAttribute( key, value );
        if ( delegate != null ) {
            delegate.onAttribute( key, value );
        }
    }

    @Override
    public void fireTextField( String docType, String itemContext, String key, String value ) {
        if ( delegate != null ) {
            delegate.onTextField( docType, itemContext, key, value );
        }
        super.fireTextField( docType, itemContext, key, value );
    }

    @Override
    public void fireBinaryField( String docType, String itemContext, String key, byte[] value ) {
        if ( delegate != null ) {
            delegate.onBinaryField( docType, itemContext, key, value );
        }
        super.fireBinaryField( docType, itemContext, key, value );
    }

    @Override
    public void fireError( int i, String k ) {
        // Errors, status changes and the events below go only to the delegate, and are dropped
        // when there is none.
        if ( delegate != null ) {
            delegate.onError( i, k );
        }
    }

    @Override
    public void fireStatusChange( int i, String k ) {
        if ( delegate != null ) {
            delegate.onStatusChange( i, k );
        }
    }

    @Override
    public void fireStart( int i ) {
        if ( delegate != null ) {
            delegate.onStart( i );
        }
    }

    @Override
    public void fireLogMessage( int i, String k ) {
        if ( delegate != null ) {
            delegate.onLogMessage( i, k );
        }
    }

    @Override
    public void fireHeader( String field, String value ) {
        if ( delegate != null ) {
            delegate.onHeader( field, value );
        }
    }

    @Override
    public void fireVerify( String docType, String itemContext, String key, String algorithm, String certificate, boolean valid ) {
        if ( delegate != null ) {
            delegate.onVerify( docType, itemContext, key, algorithm, certificate, valid );
        }
    }

    @Override
    public void fireFinish( int i ) {
        if ( delegate != null ) {
            delegate.onFinish( i );
        }
    }

    @Override
    public void fireTransfer( int i, long l, int j, byte[] bytes ) {
        if ( delegate != null ) {
            delegate.onTransfer( i, l, j, bytes );
        }
    }

    @Override
    public void fireFlagArray( String docType, String[] names, String listId, boolean[] values ) {
        if ( delegate != null ) {
            delegate.onFlagArray( docType, names, listId, values );
        }
    }
}
