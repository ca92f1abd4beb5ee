package com.brarilia.passwordmanager.data.filemanager

import android.content.Context
import com.amazonaws.AmazonClientException
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import java.io.File
import org.json.JSONObject

/**
 * S3TransferHelper : Utility class for handling file uploads and downloads with AWS S3 using
 * TransferUtility.
 *
 * Supports asynchronous transfers using Kotlin coroutines, and provides methods
 * for creating an S3 client, building AWS configuration, and abstracting the upload / download
 * process.
 */
object S3TransferHelper {

    /**
     * Downloads a file from S3 into the given [File] object.
     *
     * @param context Android context
     * @param s3Client Configured Amazon S3 client
     * @param file Destination file to download into
     * @param fileKey S3 key (path) of the object
     * @return [FileResult] containing the downloaded file or error details
     */
    suspend fun downloadFile(context: Context, s3Client: AmazonS3, file: File, fileKey: String):
            FileResult<File> {

        // A new TransferUtility is built for every call.
        val transferUtility = createTransferUtility(context, s3Client)

        return downloadWithUtility(
            transferUtility = transferUtility,
             fileKey = fileKey,
             file = file
        )
    }

    /**
     * Performs the actual file download using [TransferUtility], and awaits result.
     *
     * @param transferUtility Configured TransferUtility instance
     * @param fileKey S3 key
     * @param file Destination file
     * @return [FileResult]
     */
    suspend fun downloadWithUtility(
        transferUtility: TransferUtility,
        fileKey: String,
        file: File
    ): FileResult<File> {
        // fileKey is the object key inside the bucket taken from buildConfigJson's defaults.
        val downloadObserver = transferUtility.download(
            fileKey,
            file
        )

        return  awaitTransfer(downloadObserver, file, "download")
    }

    /**
     * Deletes a file from the specified S3 bucket.
     *
     * @param s3Client [AmazonS3] client instance.
     * @param filePath The S3 key (path) of the file to delete.
     * @return `true` if the file was deleted successfully, `false` otherwise.
     */
    fun deleteFile(
        s3Client: AmazonS3,
        filePath: String
    ) : Boolean {
        return try {
            // The bucket name is fixed and must match the default in buildConfigJson. Only
            // AmazonClientException, including its AmazonServiceException subclass, turns into
            // false; other exceptions propagate.
            s3Client.deleteObject(
                "example-pwm-user-files-prod",
                filePath)
            true
        } catch (e: AmazonClientException) {
            false
        }
    }

    /**
     * Uploads a file to S3 using the provided configuration and TransferUtility.
     *
     * @param context Android context
     * @param s3Client Configured Amazon S3 client
     * @param file File to upload
     * @param fileKey Destination S3 key (path)
     * @return [FileResult] containing the uploaded file or error
     */
    @Suppress("unused")
    suspend fun uploadFile(
        context: Context,
        s3Client: AmazonS3,
        file: File,
        fileKey: String
    ): FileResult<File> {
        // A new TransferUtility is built for every call.
        val transferUtility = createTransferUtility(context, s3Client)

       return uploadWithUtility(
            transferUtility = transferUtility,
            fileKey = fileKey,
            file = file
        )
    }

    /**
    * Performs the actual file upload using [TransferUtility], and awaits result.
    *
    * @param transferUtility Configured TransferUtility instance
    * @param fileKey Destination S3 key (path)
    * @param file File to upload
    * @return [FileResult]
    */
    suspend fun uploadWithUtility(
        transferUtility: TransferUtility,
        fileKey: String,
        file: File
    ): FileResult<File> {
        // fileKey names the object inside the default bucket from buildConfigJson.
        val uploadObserver = transferUtility.upload(
            fileKey,
            file
        )

        return awaitTransfer(observer = uploadObserver, file = file, operation = "upload")
    }

    /**
     * Builds the AWS configuration JSON for the S3 transfer utility.
     *
     * @param bucket S3 bucket name
     * @param region AWS region name
     * @return JSON configuration string
     */
    fun buildConfigJson(
        bucket: String = "example-pwm-user-files-prod",
        region: String = "eu-central-1"
    ): String {
        // bucket and region are inserted without escaping. A quote or backslash in either would
        // make invalid JSON.
        return """{ "S3TransferUtility": {"Default": {"Bucket": "$bucket","Region": "$region"}}}"""
    }

    /**
     * Creates an S3 client using given AWS credentials and application context.
     *
     * @param appContext Android application context
     * @param provider AWS credentials provider
     * @return Configured [AmazonS3] instance
     */
    fun createS3Client(appContext: Context,
        provider: AWSCredentialsProvider?
    ): AmazonS3 {
        // A null provider fails fast instead of producing a client without credentials.
        if (provider == null)
                throw IllegalStateException(
                    "AWSCredentialsProvider is null - it should not happen")
        // Called only for its side effect; the returned handler is not kept.
        TransferNetworkLossHandler.getInstance(appContext)
        // This region must agree with the region default in buildConfigJson, since transfers and
        // deletes target that bucket.
        return AmazonS3Client(
            provider,
            Region.getRegion("eu-central-1")
        )
    }

    /**
     * Builds a [TransferUtility] using the provided app context and S3 client.
     *
     * @param context Android application context
     * @param s3Client Configured Amazon S3 client
     * @return Ready-to-use [TransferUtility] instance
     */
    fun createTransferUtility(
        context: Context,
        s3Client: AmazonS3
    ): TransferUtility {
        // Always uses buildConfigJson's defaults, so every transfer targets the default bucket and
        // region.
        val awsConfig = AWSConfiguration(JSONObject(buildConfigJson()))
        return TransferUtility.builder()
            .context(context)
            .awsConfiguration(awsConfig)
            .s3Client(s3Client)
            .build()
    }
}
