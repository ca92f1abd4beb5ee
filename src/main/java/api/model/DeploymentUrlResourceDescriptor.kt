/*
 * Binds the resource document base to the DeploymentUrlAttributes payload class.
 */
package api.model

class DeploymentUrlResourceDescriptor :
    ResourceDocument<DeploymentUrlAttributes>(DeploymentUrlAttributes::class.java)
