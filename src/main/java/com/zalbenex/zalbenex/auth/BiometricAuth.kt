/*
 * Wraps the AndroidX biometric library for FragmentActivity callers. isAvailable asks whether
 * weak-class biometrics can authenticate, and authenticate repeats that check before it builds a
 * prompt. The caller hears the result only through the onSuccess or onError lambdas.
 */
package com.zalbenex.zalbenex.auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricAuth {
    /**
     * BIOMETRIC_WEAK accepts any enrolled class 2 or stronger biometric, with no PIN or password
     * fallback.
     */
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK

    fun isAvailable(activity: FragmentActivity): Boolean {
        val manager = BiometricManager.from(activity)
        return manager.canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticate(
        activity: FragmentActivity,
        title: String = "노인돌봄e 잠금 해제",
        subtitle: String = "등록된 생체정보로 인증해 주세요.",
        onSuccess: () -> Unit,
        onError: (String) -> Unit = {},
    ) {
        if (!isAvailable(activity)) {
            onError("이 기기에서 사용할 수 있는 생체인증이 없어요.")
            return
        }

        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess()
                }

                // Called for terminal errors, including a tap on the negative button, after which
                // the prompt closes.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    onError(errString.toString())
                }

                // Runs for each rejected attempt while the prompt stays open, so onError can fire
                // several times before a later success.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    onError("생체인증이 일치하지 않아요. 다시 시도해 주세요.")
                }
            },
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .setNegativeButtonText("취소")
            .setConfirmationRequired(false)
            .build()

        prompt.authenticate(promptInfo)
    }
}
