{"retcode":"0000","retmsg":"成功","retdata":{"brandList":[
 {"id":1,"brand_name":"华为","remark":"","devices":[
   {"id":1,"brand_id":"1","device_type":"Mate 20","nfc_position":"背部$中部","os_level":"","os_version":"9.0$10.0","remark":""},
   {"id":2,"brand_id":"1","device_type":"P30","nfc_position":"背部$上部","os_level":"","os_version":"9.0","remark":""}]},
 {"id":2,"brand_id":"","brand_name":"小米","remark":"","devices":[
   {"id":3,"brand_id":"2","device_type":"小米 9","nfc_position":"背部$上部","os_level":"","os_version":"9.0","remark":""}]}
]}}
