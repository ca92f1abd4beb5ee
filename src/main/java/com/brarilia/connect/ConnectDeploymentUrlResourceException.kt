/*
 * ConnectException subtype that toConnectException returns for DeploymentUrlResourceDescriptor.
 */
package com.brarilia.connect

class ConnectDeploymentUrlResourceException(cause: Throwable): ConnectException(cause)
