package com.taptap.sdk.core

import org.json.JSONObject

/**
 * 交易事件
 * @param orderId 订单ID
 * @param productName 商品名称
 * @param amount 金额
 * @param currencyType 货币类型
 * @param paymentMethod 支付方式
 * @param properties 自定义属性
 */
class TapTapPurchasedEvent(
    val orderId: String,
    val productName: String,
    val amount: Long,
    val currencyType: String,
    val paymentMethod: String,
    val properties: JSONObject?
)
