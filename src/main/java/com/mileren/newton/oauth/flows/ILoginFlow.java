package com.mileren.newton.oauth.flows;

/**
 * Redeclaring toString only documents it, because every object already implements it.
 */
interface ILoginFlow {

    /**
     * Start the login flow.
     */

    void startLoginFlow();

    /**
     * Textual representation
     * @return  A valid String representing the type of the
     *          current class flow
     */
    @Override
    String toString();
}
