// Stand-in for the Restlet 1.1 API (not the real library): a resource call's context.
package org.restlet;

public class Context
{
}
