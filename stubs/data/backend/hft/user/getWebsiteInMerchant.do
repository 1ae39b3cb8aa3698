{"retcode":"0000","retmsg":"成功","retdata":{"sites":[
 {"id":"1","merchant_name":"公交充值服务","business_scope":"充值、查询","websites":[
   {"id":"11","site_name":"明珠广场充值点","site_address":"明珠广场公交站旁"},
   {"id":"12","site_name":"三孝口充值点","site_address":"三孝口商业街12号"}]},
 {"id":"2","merchant_name":"便民超市","business_scope":"充值","websites":[
   {"id":"21","site_name":"火车站充值点","site_address":"火车站广场东侧"}]}
]}}
