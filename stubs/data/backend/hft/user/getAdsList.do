{"retcode":"0","retmsg":"成功","retdata":{"ads":[
 {"picture":"${base}/hft/img/ad1.png","title":"刷卡乘车享优惠","clickable":"0","link_url":"${base}/hft/page/ad1.html"},
 {"picture":"${base}/hft/img/ad2.png","title":"充值网点上新","clickable":"1","link_url":""}
]}}
