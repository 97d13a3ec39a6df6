/*
 * Sends ad reports to the server through a lazily created AdRepository, each one wrapped in
 * launchRequest with an error lambda that writes to errorState. uploadAdInfo posts the
 * repository's string reply on adInfoResult. The two uploadAdBehavior overloads make the same
 * syncAdRecord call; one drops its result and the other hands it to a callback.
 */
package com.galdania.scroll.viewmodel.ads

import androidx.lifecycle.MutableLiveData

import com.cssky.adadapter.model.AdEcpmInfo
import com.galdania.scroll.common.base.BaseViewModel
import com.galdania.scroll.data.repository.AdRepository

/**
 * 广告相关
 */

class AdsViewModel : BaseViewModel() {

    private val TAG = "AdsViewModel"
    /**
     * The repository is created on first use, so a view model that never reports never builds one.
     */
    private val adRepository by lazy { AdRepository() }



    // 广告数据
    val adInfoResult = MutableLiveData<String>()


    fun uploadAdInfo(userId: String, advertiserId: String, channelId: String,adsInfo: AdEcpmInfo){

        launchRequest(
            {
                adInfoResult.value = adRepository.uploadAdInfo(userId, advertiserId, channelId,adsInfo)
            },
            { error ->
                errorState.value = error
            }
        )

    }

    fun uploadAdBehavior( groupId: String, triggerPoint: String, adBehavior: String, packageName: String, num: Int, isPreAd: Boolean,adsInfo: AdEcpmInfo){

        launchRequest(
            {
                // syncAdRecord takes adsInfo first and triggerPoint last, unlike this method's
                // parameter order.
                adRepository.syncAdRecord(adsInfo,groupId,adBehavior, packageName, num, isPreAd,triggerPoint)
            },
            { error ->
                errorState.value = error
            }
        )

    }

    fun uploadAdBehavior( groupId: String, triggerPoint: String, adBehavior: String, packageName: String, num: Int, isPreAd: Boolean,adsInfo: AdEcpmInfo, cb: (Boolean) -> Unit){

        launchRequest(
            {
                cb(adRepository.syncAdRecord(adsInfo,groupId,adBehavior, packageName, num, isPreAd,triggerPoint))
            },
            { error ->
                errorState.value = error
                // The callback receives syncAdRecord's result in the request lambda and false here
                // in the error lambda.
                cb(false)
            }
        )

    }



}
